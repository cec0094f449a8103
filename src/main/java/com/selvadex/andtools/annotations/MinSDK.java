/*
 * Marks code with an API level given as an int; it is kept in the source only and is gone from
 * class files.
 */
package com.selvadex.andtools.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The lowest API level at which the annotated code still works.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface MinSDK {
	int value();
}
