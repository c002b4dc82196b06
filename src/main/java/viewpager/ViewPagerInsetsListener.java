package viewpager;

import android.graphics.Rect;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

public class ViewPagerInsetsListener implements OnApplyWindowInsetsListener {
    public final ViewPager pager;
    public final Rect tempRect;

    public ViewPagerInsetsListener(ViewPager pager) {
        this.pager = pager;
        tempRect = new Rect();
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        WindowInsetsCompat rootWindowInsets = ViewCompat.onApplyWindowInsets(view, windowInsetsCompat);
        // If the pager already consumed the insets, there is nothing left for the children to see.
        if (rootWindowInsets.isConsumed()) {
            return rootWindowInsets;
        }
        Rect rect = tempRect;
        rect.left = rootWindowInsets.getSystemWindowInsetLeft();
        rect.top = rootWindowInsets.getSystemWindowInsetTop();
        rect.right = rootWindowInsets.getSystemWindowInsetRight();
        rect.bottom = rootWindowInsets.getSystemWindowInsetBottom();

        // Keep the smallest inset any child reports on each side
        int count = pager.getChildCount();
        for (int i = 0; i < count; i++) {
            // Every child gets the same root insets rather than what the previous child left over.
            WindowInsetsCompat childInsets = ViewCompat.dispatchApplyWindowInsets(pager.getChildAt(i), rootWindowInsets);
            rect.left = Math.min(childInsets.getSystemWindowInsetLeft(), rect.left);
            rect.top = Math.min(childInsets.getSystemWindowInsetTop(), rect.top);
            rect.right = Math.min(childInsets.getSystemWindowInsetRight(), rect.right);
            rect.bottom = Math.min(childInsets.getSystemWindowInsetBottom(), rect.bottom);
        }

        // Reports the smallest inset any child left on each side, so later views see only what no
        // child used.
        return rootWindowInsets.replaceSystemWindowInsets(rect.left, rect.top, rect.right, rect.bottom);
    }
}
