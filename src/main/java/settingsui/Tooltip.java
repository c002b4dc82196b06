package settingsui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.appcompat.widget.AppCompatTextView;

import com.norvalin.smstransfer.R;

import util.PermissionChecker;

import java.util.Objects;

public class Tooltip {
    public TooltipView view;
    public PopupWindow popup;

    public Tooltip(Context context, int stringId) {
        String message = context.getString(stringId);
        view = new TooltipView(context);
        view.setText(message);
        // Tapping the bubble itself dismisses it, through mode 0 of ActionClickListener.
        view.setOnClickListener(new ActionClickListener(this, 0));
        // Wrap-content lets the popup take the measured size of the text view.
        popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that outside touches can dismiss the popup.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(view);
    }

        public class TooltipView extends AppCompatTextView implements PopupWindow.OnDismissListener {
            public int width;
            public int height;
            public float cornerRadius = 0.0F;
            public float arrowWidth = 0.0F;
            public int position = 1;
            public Rect anchorRect = new Rect();
            public Point offset = new Point();
            public int color = -16540929;

            public int screenHeight;
            public int screenWidth;
            public float density;
            public int paddingLeft;
            public int paddingTop;
            public int paddingRight;
            public int paddingBottom;

            public Path bubblePath = new Path();
            public Path arrowPath = new Path();

            public Paint fillPaint;
            public Paint strokePaint;

            public boolean dismissing;
            public boolean anchorCentered;

            public TooltipView(Context context) {
                super(context, null, 0);
                fillPaint = new Paint(Paint.DITHER_FLAG);
                strokePaint = null;
                dismissing = false;
                anchorCentered = false;
                color = context.getResources().getColor(R.color.primary);
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                screenHeight = metrics.heightPixels;
                screenWidth = metrics.widthPixels;
                density = metrics.scaledDensity;
                paddingLeft = paddingTop = paddingRight = paddingBottom = (int) (8.0F * density);
                cornerRadius = 15.0F * density;
                arrowWidth = 20.0F * density;
                setTextColor(Color.WHITE);
                setTextSize(15.0F);
                fillPaint.setColor(0x64000000);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setStrokeCap(Paint.Cap.BUTT);
                fillPaint.setAntiAlias(true);
                fillPaint.setStrokeWidth(2.0F);
                fillPaint.setStrokeJoin(Paint.Join.MITER);
                fillPaint.setPathEffect(new CornerPathEffect(3.0F * density));
                // The shadow layer set below needs a software layer in order to render.
                setLayerType(View.LAYER_TYPE_SOFTWARE, fillPaint);

                strokePaint = new Paint(fillPaint);
                strokePaint.setColor(color);
                // Both gradient colours are the same, so the stroke comes out as a solid primary
                // colour.
                strokePaint.setShader(new LinearGradient(100.0F, 0.0F, 100.0F, 200.0F, color, color, Shader.TileMode.CLAMP));
                setLayerType(View.LAYER_TYPE_SOFTWARE, strokePaint);

                fillPaint.setShadowLayer(2.0F, 2.0F, 5.0F, 0x64000000);
            }

            /**
             * This runs twice. The first call happens before the view is measured, so it only pads
             * and shows the popup off-screen. The second call comes from onSizeChanged and places
             * the bubble and its arrow.
             */
            public void updatePosition() {
                if (popup.isShowing()) {
                    // The dismissing flag marks this as a repositioning dismiss, so onDismiss can
                    // tell it from a dismiss by the user.
                    dismissing = true;
                    popup.dismiss();
                }

                if (width > 0 && height > 0) {
                    int x = 0;
                    int y = 0;

                    // Cases 1 to 4 put the bubble above, left of, right of and below the anchor.
                    // Any other ordinal leaves it at 0,0.
                    switch (PermissionChecker.ordinal(position)) {
                        default:
                            break;

                        case 1:
                            x = anchorRect.centerX() - width / 2;
                            if (anchorCentered) {
                                y = anchorRect.centerY() - height;
                            } else {
                                y = anchorRect.top - height;
                            }
                            break;

                        case 2:
                            if (anchorCentered) {
                                x = anchorRect.centerX() - width;
                            } else {
                                x = anchorRect.left - width;
                            }
                            y = anchorRect.centerY() - height / 2;
                            break;

                        case 3:
                            if (anchorCentered) {
                                x = anchorRect.centerX();
                            } else {
                                x = anchorRect.right;
                            }
                            y = anchorRect.centerY() - height / 2;
                            break;

                        case 4:
                            x = anchorRect.centerX() - width / 2;
                            if (anchorCentered) {
                                y = anchorRect.centerY();
                            } else {
                                y = anchorRect.bottom;
                            }
                            break;
                    }

                    // Keep the popup a margin away from the screen edges
                    if (x < 10.0F * density) {
                        x = (int) (10.0F * density);
                    } else if (x + width > screenWidth - 10.0F * density) {
                        x = (int) (screenWidth - width - 10.0F * density);
                    }

                    if (y < 10.0F * density) {
                        y = (int) (10.0F * density);
                    } else if (y + height > screenHeight - 10.0F * density) {
                        y = (int) (screenHeight - height - 10.0F * density);
                    }

                    // Offset is the popup's top-left corner on screen. Arrow points below are
                    // relative to it.
                    offset.set(x, y);

                    RectF rectF = new RectF();
                    float arrowStartX = 0.0F;
                    float arrowStartY = 0.0F;
                    float arrowEndX = 0.0F;
                    float arrowEndY = 0.0F;
                    float arrowTipX = 0.0F;
                    float arrowTipY = 0.0F;

                    switch (PermissionChecker.ordinal(position)) {
                        default:
                            break;

                        case 1:
                            rectF.left = 0.0F;
                            rectF.top = 0.0F;
                            rectF.right = 0.0F + width - 2.0F;
                            // The bottom strip, cornerRadius high, holds the arrow, which matches
                            // the extra bottom padding added in the unmeasured pass.
                            rectF.bottom = 0.0F + height - cornerRadius;

                            float arrowBase = height - cornerRadius;
                            // This is the anchor's distance from the bubble centre, scaled to
                            // shift the arrow base. It is 0 when the bubble was not clamped.
                            float centerOffset = (anchorRect.centerX() - (offset.x + width / 2)) / (cornerRadius + arrowBase / 2.0F);
                            float arrowCenter = arrowBase / 2.0F * centerOffset + width / 2;
                            // The tip follows the real anchor, so it still points at it after the
                            // bubble is clamped.
                            arrowTipX = anchorRect.centerX() - offset.x;

                            if (anchorCentered) {
                                arrowTipY = anchorRect.centerY() - offset.y;
                            } else {
                                arrowTipY = anchorRect.top - offset.y;
                            }

                            arrowStartX = arrowCenter - arrowWidth / 2.0F;
                            arrowStartY = arrowBase;
                            arrowEndX = arrowCenter + arrowWidth / 2.0F;
                            arrowEndY = arrowBase;
                            break;

                        case 2:
                            rectF.left = 0.0F;
                            rectF.top = 0.0F;
                            rectF.right = 0.0F + width - cornerRadius;
                            rectF.bottom = 0.0F + height - 2.0F;

                            arrowBase = width - cornerRadius;
                            centerOffset = (anchorRect.centerY() - (offset.y + height / 2)) / (cornerRadius + arrowBase / 2.0F);
                            arrowCenter = arrowBase / 2.0F * centerOffset + height / 2;

                            if (anchorCentered) {
                                arrowTipX = anchorRect.centerX() - offset.x;
                            } else {
                                arrowTipX = anchorRect.left - offset.x;
                            }
                            arrowTipY = anchorRect.centerY() - offset.y;

                            arrowStartX = arrowBase;
                            arrowStartY = arrowCenter - arrowWidth / 2.0F;
                            arrowEndX = arrowBase;
                            arrowEndY = arrowCenter + arrowWidth / 2.0F;
                            break;

                        case 3:
                            rectF.left = cornerRadius;
                            rectF.top = 0.0F;
                            rectF.right = cornerRadius + width - cornerRadius;
                            rectF.bottom = 0.0F + height - 2.0F;

                            arrowBase = width - cornerRadius;
                            centerOffset = (anchorRect.centerY() - (offset.y + height / 2)) / (arrowBase / 2.0F + cornerRadius);
                            arrowCenter = arrowBase / 2.0F * centerOffset + height / 2;
                            // A bubble to the right of the anchor has its arrow tip on the popup's
                            // left edge.
                            arrowTipX = 0.0F;
                            arrowTipY = anchorRect.centerY() - offset.y;
                            arrowStartX = cornerRadius;
                            arrowStartY = arrowCenter - arrowWidth / 2.0F;
                            arrowEndX = cornerRadius;
                            arrowEndY = arrowCenter + arrowWidth / 2.0F;
                            break;

                        case 4:
                            rectF.left = 0.0F;
                            rectF.top = cornerRadius;
                            rectF.right = 0.0F + width - 2.0F;
                            rectF.bottom = cornerRadius + height - cornerRadius;

                            arrowBase = height - cornerRadius;
                            centerOffset = (anchorRect.centerX() - (offset.x + width / 2)) / (arrowBase / 2.0F + cornerRadius);
                            arrowCenter = arrowBase / 2.0F * centerOffset + width / 2;
                            arrowTipX = anchorRect.centerX() - offset.x;
                            // A bubble below the anchor has its arrow tip on the popup's top edge.
                            arrowTipY = 0.0F;

                            arrowStartX = arrowCenter - arrowWidth / 2.0F;
                            arrowStartY = cornerRadius;
                            arrowEndX = arrowCenter + arrowWidth / 2.0F;
                            arrowEndY = cornerRadius;
                            break;
                    }

                    bubblePath.rewind();
                    // Rewinding first keeps repeated repositioning from stacking old shapes into
                    // the path.
                    bubblePath.addRoundRect(rectF, 3.0F * density, 3.0F * density, Path.Direction.CW);
                    arrowPath.rewind();
                    arrowPath.moveTo(arrowTipX, arrowTipY);
                    arrowPath.lineTo(arrowStartX, arrowStartY);
                    arrowPath.lineTo(arrowEndX, arrowEndY);
                    arrowPath.close();
                    bubblePath.addPath(arrowPath);
                    // TOP|LEFT gravity makes the offsets absolute screen coordinates.
                    popup.showAtLocation(this, Gravity.TOP | Gravity.LEFT, offset.x, offset.y);
                    dismissing = false;
                } else {
                    switch (PermissionChecker.ordinal(position)) {
                        default:
                            break;

                        case 1:
                            // Padding reserves the arrow strip on the side facing the anchor, so
                            // the text does not overlap the arrow.
                            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + (int) cornerRadius);
                            break;

                        case 2:
                            setPadding(paddingLeft, paddingTop, paddingRight + (int) cornerRadius, paddingBottom);
                            break;

                        case 3:
                            setPadding(paddingLeft + (int) cornerRadius, paddingTop, paddingRight, paddingBottom);
                            break;

                        case 4:
                            setPadding(paddingLeft, paddingTop + (int) cornerRadius, paddingRight, paddingBottom);
                            break;
                    }

                    // Showing the popup at the screen corner, off-screen, lets it be measured,
                    // which triggers onSizeChanged and the real placement.
                    popup.showAtLocation(this, Gravity.TOP | Gravity.LEFT, screenWidth, screenHeight);
                }
            }

            @Override
            public void onDismiss() {
                if (!dismissing)
                    Objects.requireNonNull(Tooltip.this);
            }

            @Override
            public void onDraw(Canvas canvas) {
                float canvasWidth = canvas.getWidth();
                float canvasHeight = canvas.getHeight();
                canvas.drawPath(bubblePath, fillPaint);
                // Shrinking the canvas by 2px about its centre keeps the stroke pass inside the
                // filled shape.
                canvas.scale((canvasWidth - 2.0F) / canvasWidth, (canvasHeight - 2.0F) / canvasHeight, canvasWidth / 2.0F, canvasHeight / 2.0F);
                canvas.drawPath(bubblePath, strokePaint);
                super.onDraw(canvas);
            }

            @Override
            public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
                super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
                width = newWidth;
                height = newHeight;
                // A new size means the arrow geometry and clamping have to be worked out again.
                updatePosition();
            }
        }
    }
