/*
 * Dialog preference that edits one number, stored as an int or a float depending on a styleable
 * attribute: 1 means int and 2 means float, which is the default. The XML default is kept as a
 * string while the superclass is built, then parsed in the constructor and installed as the real
 * default. onSetInitialValue loads the persisted or default number through setNumber, which
 * persists it, formats the summary and updates dependents. On OK the dialog text is parsed,
 * offered to the change listener and stored, while bad input reopens the dialog with a toast. A
 * number that is not persisted survives recreation through SavedState.
 */
package com.selvadex.andtools.preference;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selvadex.andtools.R;

public class NumberPickerPreference extends DialogPreference {
	
	private static final String TAG = NumberPickerPreference.class.getSimpleName();
	private static final boolean LOG_V = true;
	
	private String defValue_defined_inXML;
	private Number mNumber;
	private EditText mEditText;
	private final int mNumberType;
	
	private static final int NUMBER_TYPE_DEFAULT = 2; // we set NUMBER_TYPE_FLOAT as default
	private static final int NUMBER_TYPE_INT = 1;
	private static final int NUMBER_TYPE_FLOAT = 2;
	
	/**
	 * Captured once, after the superclass has read the XML summary, so every update formats the
	 * original pattern. With "Every %s minutes" and 5 the summary reads "Every 5 minutes". Null
	 * when the XML gives no summary, which then stays unset.
	 */
	private final String unformatted_summary = getSummary() == null ? null : getSummary().toString();
	
	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference);
		// Index 0 is the first attribute of the NumberPickerPreference styleable. Any value other
		// than 1 or 2 makes the parse at the end of this constructor throw ParseNumberException.
		mNumberType = typedArray.getInteger(0, NUMBER_TYPE_DEFAULT);
		typedArray.recycle();
		if(LOG_V) Log.v(TAG, "numbertype = " + mNumberType);
		
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
		// When the XML has a default, the superclass already handed it to onGetDefaultValue with a
		// TypedArray, and that call only stored the string. This second call, with null and -1,
		// parses it into a Number of the chosen type. A string that does not parse makes the
		// constructor throw.
		setDefaultValue(onGetDefaultValue(null, -1)); // parses the default value read from XML

	}
	
	public void setNumber(Number number) {
		if(LOG_V) Log.v(TAG, "setNumber : " + number);
		// Read before mNumber changes so that dependents are notified only when the blocking state
		// flips. For example, it flips when a null number becomes 5 and the superclass does not
		// block.
		final boolean wasBlocking = shouldDisableDependents();
		mNumber = number;
		// The cast must match mNumberType: an int preference needs an Integer and a float
		// preference a Float.
		switch(mNumberType) {
		case NUMBER_TYPE_INT:
			persistInt((Integer)number);
			break;
		case NUMBER_TYPE_FLOAT:
			persistFloat((Float)number);
			break;
		default:
			break;
		}
		
		if (unformatted_summary != null) {
			final String formatted_summary = String.format(unformatted_summary,  mNumber);
			setSummary(formatted_summary);
		}
		
		final boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}
	}
	
	public Number getNumber() {
		return mNumber;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// The dialog layout must contain a view with the platform id edit; its text starts from
		// the current number.
		mEditText = (EditText) view.findViewById(android.R.id.edit);
		
		//Set the EditText with mNumber (which was already initialized (or retrieved from SharedPreference))
		mEditText.setText("" + getNumber());
		
		Button buttonResetDefault = (Button) view.findViewById(R.id.button_reset_default);
		// The reset button is optional. It only refills the field with the parsed XML default,
		// which is stored only if the user then presses OK.
		if (buttonResetDefault != null) {
			buttonResetDefault.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Number defaultValue = parseNumber(mNumberType, defValue_defined_inXML);
					mEditText.setText("" + defaultValue);
				}

			});
		}
		
	}
	
	@Override
	public Context getContext() {
		// Each call returns a new wrapper with the platform dialog theme, so the toast and the
		// string lookups here use that themed context.
		return new ContextThemeWrapper(super.getContext(), android.R.style.Theme_Dialog);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		Context context = getContext();// -> we need a context to resolve the string resources for translations
		
		if (positiveResult) {	
			try{
				final String str_number = mEditText.getText().toString();
				Number number = parseNumber(context,mNumberType, str_number);
				// The change listener can refuse the number, and then nothing is stored.
				if (callChangeListener(number)) {
					setNumber(number);
				}
			} catch (ParseNumberException ex) {
				// Reopens the dialog so the input can be corrected, then shows the parse error
				// message.
				showDialog(null);
				Toast.makeText(context, ex.getAlternativeMsg(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private static final class ParseNumberException extends NumberFormatException {

		private static final long serialVersionUID = 1L;
		private final int numberType;
		private final String alternativeMsg;
		private final boolean typeNotImplemented;
		public ParseNumberException(String alternativeMsg, int numberType,boolean typeNotImplemented) {
			super(String.format("alernativeMsg = %s ; numberType = %s ; typeNotImplemented = %s",
					alternativeMsg,numberType,typeNotImplemented));
			this.numberType = numberType;
			this.alternativeMsg = alternativeMsg;
			this.typeNotImplemented = typeNotImplemented;
		}
		
		public String getAlternativeMsg(){
			return alternativeMsg;
		}
		
		public int getNumberType() {
			return numberType;
		}
		
		public boolean isTypeNotImplemented() {
			return typeNotImplemented;
		}
		
	}
	
	private static final Number parseNumber(int numberType, String str){
		return parseNumber(null, numberType, str);
	}
	
	private static final Number parseNumber(Context context, int numberType, String str){
		// Without a context, the messages fall back to fixed English text, as on the reset button
		// path.
		final Resources res = context == null ? null : context.getResources();
		String s_numberType = null;
		boolean typeNotImplemented = false;
		try {
			switch(numberType){
			case NUMBER_TYPE_INT:
				// The type label is set before parsing so that the catch block can name the
				// expected type. For an int, the input "abc" and no context, the message reads
				// "Input must be  an integer".
				s_numberType = res == null ? " an integer" : res.getString(R.string.input_integer);
				return Integer.parseInt(str);
			case NUMBER_TYPE_FLOAT:
				s_numberType = res == null ? "a float" : res.getString(R.string.input_float);
				return Float.parseFloat(str);
				default:
					typeNotImplemented = true;
					throw new NumberFormatException(); //called if numberType != (NUMBER_TYPE_INT || NUMBER_TYPE_FLOAT)
			}
		} catch (NumberFormatException e) {
			final String msg = res == null ? "Input must be "+s_numberType : res.getString(R.string.input_must_be_of_type,  "" + s_numberType);
			if(LOG_V) Log.v(TAG, msg, e);
			// Every failure, including an unknown type, leaves as ParseNumberException, which is
			// still a NumberFormatException.
			throw new ParseNumberException(msg, numberType,typeNotImplemented);
		}
	}
	
	/**
	 * When called with a TypedArray, stores the XML default value as a string and returns null;
	 * otherwise parses the stored XML default value.
	 */
	@Override
	protected Object  onGetDefaultValue(TypedArray typedArray, int index) {
		
		Number number = null;
		
		if (typedArray == null || index == -1) {
			number = parseNumber(mNumberType, defValue_defined_inXML);
		} else {
			// Returns null on this path, so the superclass default stays null until the
			// constructor installs the parsed one.
			defValue_defined_inXML = typedArray.getString(index);
			if(LOG_V) Log.v(TAG, "defValue_defined_inXML = " + defValue_defined_inXML);
		}
		
		return number;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if(LOG_V) Log.v(TAG, "OnSetInitialValue : restoreValue = " + restoreValue);
		Number number;
		
		if (restoreValue) {
			switch(mNumberType){
			case NUMBER_TYPE_INT:
				// The -1 fallbacks are used when no value can be read.
				number = getPersistedInt(-1);
				break;
			case NUMBER_TYPE_FLOAT:
				number = getPersistedFloat(-1f);
				break;
			default:
				throw new IllegalArgumentException("onSetInitialValue not implemented for numberType "+mNumberType);
			}
			
			setNumber(number);
			
			if(LOG_V) Log.v(TAG, "OnSetInitialValue : restoreValue = true ; Number = " + number);
		} else {
			// This is the Number installed by the constructor, so it already has the configured
			// type.
			number = (Number) defaultValue;
			setNumber(number);
			
			if(LOG_V) Log.v(TAG, "OnSetInitialValue : restoreValue = false ; Number = defaultValue = " + defaultValue);
		}
		
	}
	
	
	/**
	 * Disable if mNumber == null
	 */
	@Override
	public boolean shouldDisableDependents() {
		return mNumber == null || super.shouldDisableDependents();
	}
	
	public EditText getEditText() {
		return mEditText;
	}
	
	
	// ============================
	// ||| Saving and Restoring |||
	// ============================ 
	
	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		
		// Persistent values come back from storage through onSetInitialValue, so only a number
		// that is not persisted is packed into the saved state.
		if(!isPersistent()){
			final SavedState myState = new SavedState(superState);
			myState.numberType = mNumberType;
			myState.number = getNumber();
			
			return myState;
		} else {
			return superState;
		}
		
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Requires an exact class match. Any other state, including the plain superclass state
		// returned for persistent preferences, goes to the superclass.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}
		
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		// Goes through setNumber, which also persists the number, reformats the summary and
		// notifies dependents.
		setNumber(myState.number);
		
	}
	
	private static class SavedState extends Preference.BaseSavedState {
		Number number;
		int numberType;
		
		public SavedState(Parcelable superState) {
			super(superState);
		}
		
		public SavedState(Parcel source) {
			super(source);
			
			// Read order must mirror writeToParcel: superclass state, then the type code, then the
			// value as an int or a float.
			numberType = source.readInt();
			switch(numberType){
			case NUMBER_TYPE_INT:
				number = source.readInt();
				break;
			case NUMBER_TYPE_FLOAT:
				number = source.readFloat();
				
				break;
				
			default:
				throw new IllegalArgumentException("Saved State is not implemented for numberType "+ numberType);
			}
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			
			dest.writeInt(numberType);
			
			switch(numberType){
			case NUMBER_TYPE_INT:
				 dest.writeInt((Integer)number);
				break;
			case NUMBER_TYPE_FLOAT:
				dest.writeFloat((Float)number);
				break;
			default:
				throw new IllegalArgumentException("writeToParcel is not implemented for numberType "+ numberType);
			}
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR =
		new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}
