// Stand-in for the kankan wheel widget's WheelView (no registry serves that widget; own code, written from its
// callers): a vertical list as tall as setVisibleItems rows, whose current item is marked; a tap on a row or
// setCurrentItem makes it current and tells the listeners.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends ListView {
	private final List<OnWheelChangedListener> listeners = new ArrayList<>();
	private int currentItem = 0;
	private int visibleItems = 5;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChoiceMode(CHOICE_MODE_SINGLE);
		setOnItemClickListener((parent, view, position, id) -> setCurrentItem(position));
	}

	public void setViewAdapter(ListAdapter adapter) {
		setAdapter(adapter);
		showCurrent();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int old = currentItem;
		currentItem = index;
		showCurrent();
		if (old != index) {
			for (OnWheelChangedListener l : listeners)
				l.onChanged(this, old, index);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		listeners.add(listener);
	}

	// 标记当前项，并把它滚到可见区域的中间
	private void showCurrent() {
		setItemChecked(currentItem, true);
		setSelection(Math.max(0, currentItem - visibleItems / 2));
	}

	// 高度为 visibleItems 行
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ListAdapter adapter = getAdapter();
		if (adapter != null && !adapter.isEmpty()) {
			View row = adapter.getView(0, null, this);
			row.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int height = row.getMeasuredHeight() * visibleItems + getDividerHeight() * (visibleItems - 1)
					+ getPaddingTop() + getPaddingBottom();
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
