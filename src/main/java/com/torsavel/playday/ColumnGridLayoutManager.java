/*
 * A grid layout manager that can raise the column count so that columns come close to a reference
 * width when DisplayUtils reports adaptive columns. The requested base count stays in spanCount,
 * and computed counts go to super.setSpanCount directly so that the base is never overwritten. The
 * count is worked out on attach; if the view has no width yet, a one-shot global layout listener
 * does it again after layout. The view is held weakly and cleared on detach.
 */
package com.torsavel.playday;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager
extends GridLayoutManager
{

	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	protected int spanCount;



	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Tries at most nine counts, from base to base+8. For example, with base 2, reference width
	 * 720 (column 360) and view width 1080: 2 columns give 540 (diff 180), 3 give 360 (diff 0,
	 * chosen), and 4 give 270 (diff 90, which is rising), so the loop stops and returns 3.
	 */
	protected final int computeSpanCount(int baseSpanCount) {
		int spanCount = baseSpanCount;
		RecyclerView recyclerView = recyclerViewRef.get();
		if(recyclerView != null) {
			// A width of 0 means the view has not been laid out; the base count is returned for
			// now and the listener recomputes later.
			if(recyclerView.getWidth() == 0) {
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			}
			else {
				Context context = recyclerView.getContext();
				if(DisplayUtils.hasAdaptiveColumns(context)) {
					int width = recyclerView.getWidth();
					int columnWidth = DisplayUtils.getReferenceWidth(context)/baseSpanCount,
							leastDiff = Integer.MAX_VALUE,
							lastDiff = leastDiff;
					// pick the column count whose column width is closest to the reference width
					for(int i=0; i<9; i++) {
						int gridColumnCount = baseSpanCount+i,
								gridColumnWidth = width/gridColumnCount,
								diff = Math.abs(gridColumnWidth-columnWidth);
						if(diff < leastDiff) { leastDiff = diff; spanCount = gridColumnCount; }
						else if(diff > lastDiff) break; lastDiff = diff;
					}
				}
			}
		}
		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		// Calls super to apply the computed count while keeping the stored base.
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		// Records the base that computeSpanCount starts from.
		super.setSpanCount(spanCount); this.spanCount = spanCount;
	}



	protected final class SpanCountUpdater
	implements ViewTreeObserver.OnGlobalLayoutListener
	{

		private RecyclerView recyclerView;


		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// Removed first so the listener runs only once; before JELLY_BEAN the method has its
			// older name.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}

	}

}
