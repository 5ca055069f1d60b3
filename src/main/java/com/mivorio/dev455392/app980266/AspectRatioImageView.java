package com.mivorio.dev455392.app980266;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes the image from its drawable's aspect ratio and can cap the space it uses by a fraction of
 * a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit mask: bit 1 lets the width adjust, bit 2 the height, so a value of 3
        // adjusts both.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no ancestor is used to limit the size.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The image can have padding, need to take it into account.
        final int paddingW = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingH = this.getPaddingTop() + this.getPaddingBottom();

        double availableW = widthSize - paddingW;
        double availableH = heightSize - paddingH;

        // Either ratio must differ from 1.0 for the ancestor to be looked up, so a ratio pair of
        // 1.0 and 1.0 ignores the ancestor entirely.
        if (parentId != View.NO_ID) {
            // The ImageView can refer to one of its parent Views to confine its size
            if (widthRatio != 1.0 || heightRatio != 1.0) {
                View p = this.getParent() instanceof View ? (View)this.getParent() : null;
                while (p != null) {

                    if (p.getId() == parentId) {
                        // need to find the size of the parent, use layout or layoutparams
                        ViewGroup.LayoutParams lp = p.getLayoutParams();
                        if (lp != null) {
                            double parentAvailW = -1.0;
                            // A fixed layout width wins; otherwise the last measured width is
                            // used, which is 0 before the ancestor's first measure and then leaves
                            // the width unlimited.
                            if (lp.width > 0) {
                                // For example, a 400 px ancestor with ratio 0.5 and 20 px padding
                                // leaves 180 px.
                                parentAvailW = lp.width * widthRatio - paddingW;
                            }
                            else {
                                parentAvailW = p.getMeasuredWidth() * widthRatio - paddingW;
                            }

                            double parentAvailH = -1.0;
                            if (lp.height > 0) {
                                parentAvailH = lp.height * heightRatio - paddingH;
                            }
                            else {
                                parentAvailH = p.getMeasuredHeight() * heightRatio - paddingH;
                            }

                            // The ancestor can only shrink the space from the measure spec, never
                            // grow it.
                            if (parentAvailW > 0) {
                                if (availableW > parentAvailW) {
                                    // Use the parent size instead of the size specified in onMeasure
                                    availableW = parentAvailW;
                                }
                            }

                            if (parentAvailH > 0) {
                                if (availableH > parentAvailH) {
                                    // Use the parent size instead of the size specified in onMeasure
                                    availableH = parentAvailH;
                                }
                            }
                        }

                        // Only the nearest ancestor with the matching id is used.
                        break;
                    }

                    p = p.getParent() instanceof View ? (View)p.getParent() : null;
                }
            }
        }

        Drawable d = this.getDrawable();
        if (d != null) {

            if (adjustWidth && adjustHeight) {
                // Adjust both width and height, retaining the aspect ratio.
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1, so they fall through to the default
                // measure.
                if (w > 0 && h > 0) {

                    // Calculate scale ratios for the dimensions.
                    double sx = Math.abs(availableW / w);
                    double sy = Math.abs(availableH / h);
                    // An unspecified side has no limit, so it follows the other side's scale.
                    if (widthMode == MeasureSpec.UNSPECIFIED) {
                        sx = (heightMode == MeasureSpec.UNSPECIFIED) ? 1.0 : sy;
                    }
                    if (heightMode == MeasureSpec.UNSPECIFIED) {
                        sy = sx;
                    }
                    // The smaller scale makes the image fit both limits, e.g. 100x50 in 300x300
                    // gives s = 3 and 300x150.
                    double s = Math.min(sx, sy);

                    w *= s;
                    h *= s;

                    // Adding 0.5 before the cast rounds to the nearest pixel; padding is added
                    // back because the available sizes excluded it.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int)(w + 0.5)) + paddingW, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(((int)(h + 0.5)) + paddingH, MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (adjustWidth) {
                // Adjust width such that the aspect ratio is retained.
                double w = d.getIntrinsicWidth();
                double h;
                if (w > 0) {
                    h = d.getIntrinsicHeight();
                    // The width spec is kept as given while the height follows the ratio; a
                    // 200x100 drawable in 300 px gives 150 px.
                    h = availableW * h / w;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int)(h + 0.5)) + paddingH, MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (adjustHeight) {
                // Adjust height such that the aspect ratio is retained.
                double h = d.getIntrinsicHeight();
                double w;
                if (h > 0) {
                    w = d.getIntrinsicWidth();
                    w = availableH * w / h;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int)(w + 0.5)) + paddingW, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
