/* Stand-in for CarouselView (not served): shows the view that the listener gives for the current page. */
package you.thiago.carouselview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows only the current page with no swiping or indicator, unlike CarouselView, which pages
 * through them.
 */
public class CarouselView extends FrameLayout {

    public interface ViewListener {
        View setViewForPosition(int position);
    }

    private ViewListener viewListener;
    private int pageCount;
    private int currentItem;

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
        showCurrent();
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        showCurrent();
    }

    public void setCurrentItem(int item) {
        currentItem = item;
        showCurrent();
    }

    private void showCurrent() {
        removeAllViews();
        if (viewListener != null && currentItem < pageCount) {
            addView(viewListener.setViewForPosition(currentItem));
        }
    }
}
