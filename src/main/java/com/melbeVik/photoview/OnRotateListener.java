/*
 * Callback contract that receives a rotation amount in degrees together with the focus point the
 * rotation is centred on.
 */
package com.melbeVik.photoview;

interface OnRotateListener {

	void onRotate(float degrees, float focusX, float focusY);
}
