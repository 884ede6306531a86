/*
 * Resizes views in proportion when their parent changes size. Each view's mask marks which of its
 * left margin, width and right margin stretch, and likewise its top margin, height and bottom
 * margin. Fixed parts keep their size, and the new size left over is shared among the stretching
 * parts in proportion to their old sizes. The right and bottom margins are never set directly;
 * they take whatever space remains.
 */
package cn.zennozo.support.runtime.android.libmewchan.telvenor;

import android.view.View;

import java.util.List;

public class FlexibleLayoutHelper {

    //  | top-margin | height | bottom-margin |
    public static final int FLEXIBLE_ALL           = 0x77;
    public static final int FLEXIBLE_NONE          = 0x0;
    /**
     * Bits 0x1, 0x2 and 0x4 are left margin, width and right margin, and 0x10, 0x20 and 0x40 are
     * their vertical counterparts, so FLEXIBLE_ALL 0x77 sets all six.
     */
    public static final int FLEXIBLE_WIDTH         = 0x2;
    public static final int FLEXIBLE_HEIGHT        = 0x20;
    public static final int FLEXIBLE_LEFT_MARGIN   = 0x1;
    public static final int FLEXIBLE_TOP_MARGIN    = 0x10;
    public static final int FLEXIBLE_RIGHT_MARGIN  = 0x4;
    public static final int FLEXIBLE_BOTTOM_MARGIN = 0x40;

    public interface FlexibleLayoutSubview {

        int getFlexibleLayoutParameters();

    }

    /**
     * lastWidth and lastHeight are the parent's previous size, used to recover each view's right
     * and bottom margins from its current bounds. Example for width: left 20, width 60 and right
     * 20 in a parent of 100, with mask 0x6 (width and right stretch), and a new parent width of
     * 200. The fixed 20 leaves 180 for 80 units of stretching size, so the width becomes 60*180/80
     * = 135, the left stays 20 and the right becomes 45.
     */
    public static void layout(int width, int height, int lastWidth, int lastHeight, List<View> subviews) {

        int leftMargin;
        int rightMargin;
        int topMargin;
        int bottomMargin;

        for (View subview : subviews) {

            // Views without the interface stretch every part. Views marked FLEXIBLE_NONE are not
            // measured or laid out again.
            int flexibleLayoutParameters = FLEXIBLE_ALL;

            if (subview instanceof FlexibleLayoutSubview) {

                flexibleLayoutParameters = ((FlexibleLayoutSubview)subview).getFlexibleLayoutParameters();

            }

            if (flexibleLayoutParameters != FLEXIBLE_NONE) {

                leftMargin = subview.getLeft();
                int subviewWidth = subview.getWidth();
                rightMargin = lastWidth - subview.getRight();

                int newWidth = width;

                int flexibleClients = 0;

                if ((flexibleLayoutParameters & FLEXIBLE_LEFT_MARGIN) != 0) {
                    flexibleClients += leftMargin;
                } else {
                    newWidth -= leftMargin;
                }

                if ((flexibleLayoutParameters & FLEXIBLE_WIDTH) != 0) {
                    flexibleClients += subviewWidth;
                } else {
                    newWidth -= subviewWidth;
                }

                if ((flexibleLayoutParameters & FLEXIBLE_RIGHT_MARGIN) != 0) {
                    flexibleClients += rightMargin;
                } else {
                    newWidth -= rightMargin;
                }

                int newLeftMargin = leftMargin;
                int newSubviewWidth = subviewWidth;

                // Integer division truncates. When the stretching parts have a total size of zero,
                // the old left margin and width are kept.
                if (((flexibleLayoutParameters & FLEXIBLE_LEFT_MARGIN) != 0) && flexibleClients != 0) {
                    newLeftMargin = (leftMargin * newWidth) / flexibleClients;
                }

                if (((flexibleLayoutParameters & FLEXIBLE_WIDTH) != 0) && flexibleClients != 0) {
                    newSubviewWidth = (subviewWidth * newWidth) / flexibleClients;
                }

                topMargin = subview.getTop();
                int subviewHeight = subview.getHeight();
                bottomMargin = lastHeight - subview.getBottom();

                int newHeight = height;

                flexibleClients = 0;

                if ((flexibleLayoutParameters & FLEXIBLE_TOP_MARGIN) != 0) {
                    flexibleClients += topMargin;
                } else {
                    newHeight -= topMargin;
                }

                if ((flexibleLayoutParameters & FLEXIBLE_HEIGHT) != 0) {
                    flexibleClients += subviewHeight;
                } else {
                    newHeight -= subviewHeight;
                }

                if ((flexibleLayoutParameters & FLEXIBLE_BOTTOM_MARGIN) != 0) {
                    flexibleClients += bottomMargin;
                } else {
                    newHeight -= bottomMargin;
                }

                int newTopMargin = topMargin;
                int newSubviewHeight = subviewHeight;

                if (((flexibleLayoutParameters & FLEXIBLE_TOP_MARGIN) != 0) && flexibleClients != 0) {
                    newTopMargin = (topMargin * newHeight) / flexibleClients;
                }

                if (((flexibleLayoutParameters & FLEXIBLE_HEIGHT) != 0) && flexibleClients != 0) {
                    newSubviewHeight = (subviewHeight * newHeight) / flexibleClients;
                }

                // Measured with EXACTLY so the view takes the computed size, and the measured size
                // then sets its right and bottom edges.
                subview.measure(View.MeasureSpec.makeMeasureSpec(newSubviewWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(newSubviewHeight, View.MeasureSpec.EXACTLY));
                subview.layout(newLeftMargin, newTopMargin, newLeftMargin + subview.getMeasuredWidth(), newTopMargin + subview.getMeasuredHeight());

            }

        }

    }

}
