// Stand-in for the kankan wheel widget's OnWheelChangedListener (no registry serves that widget; own code, written from
// its callers): told when a WheelView's current item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
