/*
 * Themes views as a layout is inflated: AppCompat tags are built by the androidx inflater and then
 * passed to post, and while Th.active holds, every other tag except those in SKIP is built here by
 * reflection through ctorFor and then themed the same way. post runs theme, which reads one
 * TypedArray of the attributes in ThemedAttributes.sorted and rewrites backgrounds, images, text
 * colours, compound drawables and tints through Th and ThemeXml. Constructor lookups, including
 * failures, are cached in a map shared by all instances, so each tag name is resolved by class
 * loading at most once per process.
 */
package io.garvotor.player

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatViewInflater
import androidx.appcompat.widget.AppCompatEditText

import java.lang.reflect.Constructor
import java.util.concurrent.ConcurrentHashMap

/**
 * AppCompat view inflater that themes the views it creates. AppCompat tags are built by
 * androidx as their AppCompat* twins and then themed; while theming is active, other tags
 * are constructed here by reflection and themed as well.
 */
class ThemedViewInflater : AppCompatViewInflater() {

    // ---- AppCompat twins, themed after creation ----
    override fun createTextView(context: Context, attrs: AttributeSet) = super.createTextView(context, attrs).also { post(it, attrs) }
    override fun createImageView(context: Context, attrs: AttributeSet) = super.createImageView(context, attrs).also { post(it, attrs) }
    override fun createButton(context: Context, attrs: AttributeSet) = super.createButton(context, attrs).also { post(it, attrs) }
    override fun createEditText(context: Context, attrs: AttributeSet): AppCompatEditText {
        // While theming is active the field is built as a ThemedEditText instead of the androidx
        // one; either way it is themed by post.
        val et = if (Th.active) ThemedEditText(context, attrs) else super.createEditText(context, attrs)
        post(et, attrs)
        return et
    }
    override fun createSpinner(context: Context, attrs: AttributeSet) = super.createSpinner(context, attrs).also { post(it, attrs) }
    override fun createImageButton(context: Context, attrs: AttributeSet) = super.createImageButton(context, attrs).also { post(it, attrs) }
    override fun createCheckBox(context: Context, attrs: AttributeSet) = super.createCheckBox(context, attrs).also { post(it, attrs) }
    override fun createRadioButton(context: Context, attrs: AttributeSet) = super.createRadioButton(context, attrs).also { post(it, attrs) }
    override fun createCheckedTextView(context: Context, attrs: AttributeSet) = super.createCheckedTextView(context, attrs).also { post(it, attrs) }
    override fun createAutoCompleteTextView(context: Context, attrs: AttributeSet) =
        super.createAutoCompleteTextView(context, attrs).also { post(it, attrs) }
    override fun createSeekBar(context: Context, attrs: AttributeSet) = super.createSeekBar(context, attrs).also { post(it, attrs) }
    override fun createToggleButton(context: Context, attrs: AttributeSet) = super.createToggleButton(context, attrs).also { post(it, attrs) }

    // ---- everything else: build + theme ourselves ----
    override fun createView(context: Context, name: String, attrs: AttributeSet): View? {
        // Returning null leaves the tag to the normal inflation path, so when theming is off this
        // inflater builds nothing beyond the AppCompat twins.
        if (!Th.active) return null
        // These are never plain inflatable <View>s (special layout tags).
        if (name in SKIP) return null
        // Any failure in lookup or construction yields null, and the tag then falls back to normal
        // inflation rather than failing the layout.
        val v = try {
            construct(context, name, attrs)
        } catch (t: Throwable) {
            null
        } ?: return null
        post(v, attrs)
        return v
    }

    // Failures are caught by the caller, so unknown tags are safe.
    private fun construct(context: Context, name: String, attrs: AttributeSet): View? =
        ctorFor(context, name)?.newInstance(context, attrs)

    // Dotted names load as-is; bare names try the framework packages. Results, misses included, are cached.
    private fun ctorFor(context: Context, name: String): Constructor<out View>? {
        // A cached MISSING entry answers null at once, so a name that failed before does not
        // trigger class loading again.
        CTORS[name]?.let { return if (it === MISSING) null else it }
        // A bare name tries each prefix in order: "WebView" fails as android.widget.WebView and
        // android.view.WebView, then loads as android.webkit.WebView; a dotted name such as a
        // custom view's full class name is tried only once, as written.
        val candidates = if (name.contains('.')) listOf(name) else PREFIXES.map { it + name }
        for (fq in candidates) {
            try {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(fq, false, context.classLoader) as Class<out View>
                // Only a public (Context, AttributeSet) constructor is accepted; a class without
                // one throws here and the loop moves on to the next candidate.
                val ctor = cls.getConstructor(Context::class.java, AttributeSet::class.java)
                ctor.isAccessible = true
                CTORS[name] = ctor
                return ctor
            } catch (ignored: Throwable) { /* try next prefix */ }
        }
        // The miss is cached under the tag name as written.
        CTORS[name] = MISSING
        return null
    }

    private fun post(v: View, attrs: AttributeSet) {
        // Checked again because the AppCompat twins are created and passed here whether or not
        // theming is active.
        if (!Th.active) return
        // Any exception while theming is swallowed, leaving the view as it was constructed.
        runCatching {
            theme(v, attrs)
        }
    }

    private fun theme(v: View, attrs: AttributeSet) {
        val ctx = v.context
        // Indices in this TypedArray follow ThemedAttributes.sorted, which is what
        // ThemedAttributes.value relies on; the finally block recycles it on every path.
        val set = ctx.obtainStyledAttributes(attrs, ThemedAttributes.sorted)
        try {
            // background / src / tint (tag-aware)
            ThemedAttributes.value(set, android.R.attr.background)?.themedDrawable(ctx)
                ?.let(v::setBackground)
            if (v is ImageView) {
                ThemedAttributes.value(set, android.R.attr.src)?.let { tv ->
                    val res = tv.resourceId
                    // Unlike background, src is reloaded by resource id from any package; an
                    // inline colour src has no resource id and is left alone.
                    if (res != 0) ThemeXml.drawable(ctx, res)?.let(v::setImageDrawable)
                }
                ThemedAttributes.value(set, android.R.attr.tint)?.let { tv -> tv.themedList(ctx)?.let(v::setImageTintList) }
            }
            if (v is TextView) {
                ThemedAttributes.value(set, android.R.attr.textColor)?.let { tv -> tv.themedList(ctx)?.let(v::setTextColor) }
                ThemedAttributes.value(set, android.R.attr.textColorHint)?.let { tv -> tv.themedList(ctx)?.let(v::setHintTextColor) }
                // Reload compound drawables through ThemeXml, keeping intrinsic bounds and the
                // position the XML gave them; start/end take precedence over left/right.
                val cdLeft = ThemedAttributes.value(set, android.R.attr.drawableLeft)?.themedCompoundDrawable(ctx)
                val cdTop = ThemedAttributes.value(set, android.R.attr.drawableTop)?.themedCompoundDrawable(ctx)
                val cdRight = ThemedAttributes.value(set, android.R.attr.drawableRight)?.themedCompoundDrawable(ctx)
                val cdBottom = ThemedAttributes.value(set, android.R.attr.drawableBottom)?.themedCompoundDrawable(ctx)
                val cdStart = ThemedAttributes.value(set, android.R.attr.drawableStart)?.themedCompoundDrawable(ctx)
                val cdEnd = ThemedAttributes.value(set, android.R.attr.drawableEnd)?.themedCompoundDrawable(ctx)
                // Example: a layout setting drawableStart and drawableTop replaces those two, and
                // the current end and bottom drawables are kept as they are; drawableLeft or
                // drawableRight given alongside them is ignored.
                if (cdStart != null || cdEnd != null) {
                    val cur = v.compoundDrawablesRelative  // [start, top, end, bottom]
                    v.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        cdStart ?: cur[0], cdTop ?: cur[1], cdEnd ?: cur[2], cdBottom ?: cur[3])
                } else if (cdLeft != null || cdTop != null || cdRight != null || cdBottom != null) {
                    // Reached only when no start/end drawable was reloaded; slots with no themed
                    // drawable keep the drawable the view already has.
                    val cur = v.compoundDrawables          // [left, top, right, bottom]
                    v.setCompoundDrawablesWithIntrinsicBounds(
                        cdLeft ?: cur[0], cdTop ?: cur[1], cdRight ?: cur[2], cdBottom ?: cur[3])
                }
            }
            if (v is EditText) {
                // Classify by origin: a background from our own package marks one of our own fields.
                val bgTv = ThemedAttributes.value(set, android.R.attr.background)
                // True only when the background is a resource reference resolving to this app's
                // package; inline colours and framework backgrounds count as not ours.
                val ourField = bgTv != null && bgTv.resourceId != 0 &&
                    ctx.resources.getResourcePackageName(bgTv.resourceId) == ctx.packageName
                Th.field(v, !ourField)
            }
            if (v is android.widget.Switch && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                ThemedAttributes.value(set, android.R.attr.thumbTint)?.let { tv -> tv.themedList(ctx)?.let(v::setThumbTintList) }
                ThemedAttributes.value(set, android.R.attr.trackTint)?.let { tv -> tv.themedList(ctx)?.let(v::setTrackTintList) }
            }
            // Progress widgets: progress and indeterminate tints default to the accent unless the
            // layout sets its own tint.
            if (v is android.widget.ProgressBar) {
                // Computed once and used as the fallback for the progress, indeterminate and thumb
                // tints below.
                val accent = ColorStateList.valueOf(Th.target(Th.Role.ACCENT))
                val ownProgress = ThemedAttributes.value(set, android.R.attr.progressTint)
                // A declared tint that themedList cannot map, such as a colour Th.c leaves
                // unchanged or a list from another package, still falls back to the accent rather
                // than keeping the declared value.
                v.progressTintList = if (ownProgress != null) (ownProgress.themedList(ctx) ?: accent) else accent
                ThemedAttributes.value(set, android.R.attr.progressBackgroundTint)?.let { tv -> tv.themedList(ctx)?.let { v.progressBackgroundTintList = it } }
                val ownIndet = ThemedAttributes.value(set, android.R.attr.indeterminateTint)
                v.indeterminateTintList = if (ownIndet != null) (ownIndet.themedList(ctx) ?: accent) else accent
                // SeekBars also get an accent thumb unless the layout sets a thumb tint.
                if (v is SeekBar) {
                    val ownThumb = ThemedAttributes.value(set, android.R.attr.thumbTint)
                    v.thumbTintList = if (ownThumb != null) (ownThumb.themedList(ctx) ?: accent) else accent
                }
            }
            // Checkable buttons (other than switches) get an accent tint unless an explicit buttonTint is set.
            if (v is CompoundButton && v !is android.widget.Switch) {
                val own = ThemedAttributes.value(set, android.R.attr.buttonTint)
                // When a buttonTint is declared but themedList returns null, no tint is applied
                // and the inflated tint stays.
                val tint = if (own != null) own.themedList(ctx) else {
                    // Accent when checked, else a translucent white.
                    android.content.res.ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(Th.target(Th.Role.ACCENT), 0xB3FFFFFF.toInt())
                    )
                }
                // Set through CompoundButtonCompat so the tint also reaches AppCompat buttons.
                if (tint != null) androidx.core.widget.CompoundButtonCompat.setButtonTintList(v, tint)
            }
        } finally {
            set.recycle()
        }
    }

    private fun TypedValue.themedCompoundDrawable(ctx: Context): Drawable? {
        // Inline values without a resource id, such as colours, yield null and leave that slot to
        // the current drawable.
        if (resourceId == 0) return null
        return ThemeXml.drawable(ctx, resourceId)
    }

    private fun TypedValue.themedDrawable(ctx: Context): Drawable? = when {
        // A colour becomes a ColorDrawable only if Th.c maps it to a different value; an unchanged
        // colour returns null so the existing background stays.
        type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT -> Th.c(data).takeIf { it != data }?.let { ColorDrawable(it) }
        // Drawable references are reloaded only when they belong to this app's package; framework
        // and library resources return null and stay as inflated.
        resourceId != 0 && ctx.resources.getResourcePackageName(resourceId) == ctx.packageName -> ThemeXml.drawable(ctx, resourceId)
        else -> null
    }

    private fun TypedValue.themedList(ctx: Context): ColorStateList? = when {
        // Same rule as themedDrawable: an inline colour counts only if Th.c changes it.
        type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT -> Th.c(data).takeIf { it != data }?.let { ColorStateList.valueOf(it) }
        // A reference to a colour-state-list XML resolves as a string value, the file path, with
        // its resource id set; only this app's own lists are reloaded.
        type == TypedValue.TYPE_STRING && resourceId != 0 &&
            ctx.resources.getResourcePackageName(resourceId) == ctx.packageName -> ThemeXml.colorStateList(ctx, resourceId)
        else -> null
    }

    // Attributes read from each themed view, sorted as obtainStyledAttributes requires.
    private object ThemedAttributes {
        val sorted: IntArray = intArrayOf(
            android.R.attr.background,
            android.R.attr.src,
            android.R.attr.tint,
            android.R.attr.textColor,
            android.R.attr.textColorHint,
            android.R.attr.drawableLeft,
            android.R.attr.drawableTop,
            android.R.attr.drawableRight,
            android.R.attr.drawableBottom,
            android.R.attr.drawableStart,
            android.R.attr.drawableEnd,
            android.R.attr.thumbTint,
            android.R.attr.trackTint,
            android.R.attr.progressTint,
            android.R.attr.progressBackgroundTint,
            android.R.attr.indeterminateTint,
            android.R.attr.buttonTint
        ).sortedArray()

        fun value(ta: TypedArray, attr: Int): TypedValue? {
            // The position in sorted is also the index into a TypedArray obtained with sorted.
            val i = sorted.indexOf(attr)
            if (i < 0 || !ta.hasValue(i)) return null
            val tv = TypedValue()
            if (!ta.getValue(i, tv)) return null
            return tv.takeIf { it.type != TypedValue.TYPE_NULL }
        }
    }

    companion object {
        private val PREFIXES = arrayOf("android.widget.", "android.view.", "android.webkit.")
        /**
         * Keyed by tag name and shared across threads and inflater instances.
         */
        private val CTORS = ConcurrentHashMap<String, Constructor<out View>>()
        /**
         * ConcurrentHashMap does not accept null values, so a real constructor object marks
         * misses; ctorFor compares against it by identity and turns it into null.
         */
        private val MISSING: Constructor<out View> =
            View::class.java.getConstructor(Context::class.java) // sentinel (never returned)
        // Special layout tags that are never constructed here.
        private val SKIP = setOf(
            "view", "ViewStub", "fragment", "include", "requestFocus", "tag", "merge", "blink"
        )
    }
}
