// Stand-in for BottomNavigationViewEx (com.ittianyu, not served here): a small replacement on
// material's BottomNavigationView that applies the tweaks MainActivity makes through the public
// API and the bar's item views.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import java.util.ArrayList;
import java.util.List;

public class BottomNavigationViewEx extends BottomNavigationView {
    private boolean textVisible = true;
    private boolean shifting = true;
    // Icon settings in px; -1 leaves the material default. The item views reset the icon margin
    // whenever their checked state changes, so these are applied again before every measure.
    private int iconMarginTop = -1;
    private int iconWidth = -1;
    private int iconHeight = -1;

    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Off: the selected item's label keeps the unselected size, so selecting changes nothing in size. */
    public void enableAnimation(boolean enable) {
        if (enable) return;
        for (BottomNavigationItemView item : getItemViews()) {
            List<TextView> labels = new ArrayList<>();
            collect(item, TextView.class, labels);
            // The item layout holds the small (unselected) label first, then the large one.
            if (labels.size() >= 2) {
                labels.get(1).setTextSize(TypedValue.COMPLEX_UNIT_PX, labels.get(0).getTextSize());
            }
        }
    }

    /** Shifting mode shows only the selected item's label. */
    public void enableShiftingMode(boolean enable) {
        shifting = enable;
        updateLabelMode();
    }

    /** Item shifting moves the items sideways when the selection changes. */
    public void enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    public void setTextVisibility(boolean visible) {
        textVisible = visible;
        updateLabelMode();
    }

    public void setIconsMarginTop(int marginTop) {
        iconMarginTop = marginTop;
        applyIconLayout();
        requestLayout();
    }

    /** Width and height in dp. */
    public void setIconSize(int dpWidth, int dpHeight) {
        iconWidth = dp2px(getContext(), dpWidth);
        iconHeight = dp2px(getContext(), dpHeight);
        setItemIconSize(Math.max(iconWidth, iconHeight));
        applyIconLayout();
        requestLayout();
    }

    /** Height in px; the bar's menu view is measured at this height and its items fill it. */
    public void setItemHeight(int height) {
        BottomNavigationMenuView menuView = getMenuView();
        if (menuView == null) return;
        ViewGroup.LayoutParams params = menuView.getLayoutParams();
        params.height = height;
        menuView.setLayoutParams(params);
    }

    /** The item view at the given position; its id is the menu item's id. */
    public BottomNavigationItemView getBottomNavigationItemView(int position) {
        return getItemViews().get(position);
    }

    /** Index of the selected item in the menu, or -1 when none is selected. */
    public int getCurrentItem() {
        Menu menu = getMenu();
        int selectedId = getSelectedItemId();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == selectedId) return i;
        }
        return -1;
    }

    /** Selects the item at index as a tap does, so the item-selected listener is called. */
    public void setCurrentItem(int index) {
        setSelectedItemId(getMenu().getItem(index).getItemId());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        applyIconLayout();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void updateLabelMode() {
        if (!textVisible) {
            setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED);
        } else if (shifting) {
            setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_SELECTED);
        } else {
            setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        }
    }

    // Changes the icons' layout params in place; the callers request the layout that uses them.
    private void applyIconLayout() {
        if (iconMarginTop < 0 && iconWidth < 0) return;
        for (BottomNavigationItemView item : getItemViews()) {
            List<ImageView> icons = new ArrayList<>();
            collect(item, ImageView.class, icons);
            if (icons.isEmpty()) continue;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) icons.get(0).getLayoutParams();
            if (iconMarginTop >= 0) params.topMargin = iconMarginTop;
            if (iconWidth >= 0) {
                params.width = iconWidth;
                params.height = iconHeight;
            }
        }
    }

    private BottomNavigationMenuView getMenuView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof BottomNavigationMenuView) {
                return (BottomNavigationMenuView) getChildAt(i);
            }
        }
        return null;
    }

    // The menu view holds one item view per visible menu item, in menu order.
    private List<BottomNavigationItemView> getItemViews() {
        List<BottomNavigationItemView> items = new ArrayList<>();
        BottomNavigationMenuView menuView = getMenuView();
        if (menuView == null) return items;
        for (int i = 0; i < menuView.getChildCount(); i++) {
            if (menuView.getChildAt(i) instanceof BottomNavigationItemView) {
                items.add((BottomNavigationItemView) menuView.getChildAt(i));
            }
        }
        return items;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, out);
            }
        }
    }
}
