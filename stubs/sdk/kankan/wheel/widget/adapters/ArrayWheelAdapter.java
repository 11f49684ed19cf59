// Stand-in for the kankan wheel widget's ArrayWheelAdapter (no registry serves that widget; own code, written from its
// callers): the rows of a WheelView, one per array item, showing the item's toString().
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

public class ArrayWheelAdapter<T> extends ArrayAdapter<T> {
	public ArrayWheelAdapter(Context context, T[] items) {
		super(context, android.R.layout.simple_list_item_activated_1, items);
	}
}
