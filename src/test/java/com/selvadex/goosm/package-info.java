/**
 * Real graphics, so that text is measured and drawn into the overlay and marker bitmaps.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.selvadex.goosm;

import org.robolectric.annotation.GraphicsMode;
