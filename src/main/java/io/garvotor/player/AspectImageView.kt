package io.garvotor.player

import android.content.Context
import android.util.AttributeSet

/**
 * ImageView that sizes itself as 2:3 portrait: the height is 1.5 times the
 * measured width.
 *
 * Layout requests made while a new drawable is being set are suppressed
 * ([replacingPoster]), so an image arriving late does not re-layout the view.
 */
class AspectImageView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : androidx.appcompat.widget.AppCompatImageView(ctx, attrs) {

    private var replacingPoster = false

    override fun setImageDrawable(drawable: android.graphics.drawable.Drawable?) {
        replacingPoster = true
        // The finally block resets the flag even if the super call throws; otherwise every later
        // layout request would stay suppressed.
        try { super.setImageDrawable(drawable) } finally { replacingPoster = false }
    }

    override fun requestLayout() {
        // Only requests made during setImageDrawable are dropped; other changes still re-layout.
        if (!replacingPoster) super.requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // A zero width (e.g. an UNSPECIFIED spec) falls back to default measuring.
        if (w <= 0) { super.onMeasure(widthMeasureSpec, heightMeasureSpec); return }
        // Example: a width of 200 px gives an exact height of 300 px.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((w * 1.5f).toInt(), MeasureSpec.EXACTLY)
        )
    }
}
