/*
 * Turns drawable and colour-selector XML resources into drawables and colour state lists whose
 * colours all pass through Th.c with a role that Th.roleOf picks from the resource's entry name.
 * Each resource is parsed once into a small tree of Node subclasses (or a CslNode) and cached by
 * id. A decline or failure is cached as the NONE sentinel, so it is not parsed again. Each call to
 * drawable or colorStateList rebuilds fresh objects from the cached tree with the current role.
 * The parser functions signal a decline by throwing Abort, which the entry points turn into null
 * or NONE. clear drops both caches so that later calls parse again.
 */
package io.garvotor.player

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.content.res.XmlResourceParser
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.util.Xml
import androidx.core.content.ContextCompat
import org.xmlpull.v1.XmlPullParser
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

/**
 * A minimal, allow-list parser for native Android drawable and colour-selector XML. Parsed trees
 * are cached per resource id and built into drawables with every colour passed through [Th.c] for
 * the role of the resource's entry name.
 *
 * Any XML containing anything outside the allow-list is declined (returns null).
 */
internal object ThemeXml {

    /**
     * Maps a drawable resource id to its parsed Node, or to NONE when parsing declined or threw.
     */
    private val recipes = ConcurrentHashMap<Int, Any>()
    /**
     * Maps a colour resource id to its CslNode, or to NONE when it is not a plain selector or
     * parsing failed.
     */
    private val lists = ConcurrentHashMap<Int, Any>()
    /**
     * Identity sentinel for a cached decline, compared with === so it can never be mistaken for a
     * parsed tree.
     */
    private val NONE = Any()

    /**
     * Only the parsed trees are cached, so after this the next lookup of each id reads its XML
     * again.
     */
    fun clear() { recipes.clear(); lists.clear() }

    private const val ANDROID = "http://schemas.android.com/apk/res/android"

    // Attribute ids are framework constants; each set is kept sorted for obtainAttributes.
    private val A_ITEM_COLOR = Attrs(
        android.R.attr.color,          // http://schemas.android.com/apk/res/android:color
        android.R.attr.drawable,
    )
    /**
     * Only these two fade durations are read from a selector root; its other attributes are
     * ignored.
     */
    private val A_SELECTOR = Attrs(
        android.R.attr.enterFadeDuration,
        android.R.attr.exitFadeDuration,
    )
    /**
     * The eight values are read into an IntArray in the order left, top, right, bottom, width,
     * height, gravity, drawable, and the layer-list branch reads them back by position.
     */
    private val A_LAYER = Attrs(
        android.R.attr.left, android.R.attr.top, android.R.attr.right, android.R.attr.bottom,
        android.R.attr.width, android.R.attr.height,
        android.R.attr.gravity, android.R.attr.drawable,
    )
    private val A_SHAPE = Attrs(android.R.attr.shape)
    private val A_SOLID = Attrs(android.R.attr.color)
    private val A_STROKE = Attrs(
        android.R.attr.width, android.R.attr.color,
        android.R.attr.dashWidth, android.R.attr.dashGap,
    )
    private val A_CORNERS = Attrs(
        android.R.attr.radius, android.R.attr.topLeftRadius, android.R.attr.topRightRadius,
        android.R.attr.bottomLeftRadius, android.R.attr.bottomRightRadius,
    )
    /**
     * gradientRadius is read through peekValue because it may be a dimension, a fraction or a
     * plain float.
     */
    private val A_GRAD = Attrs(
        android.R.attr.type, android.R.attr.angle,
        android.R.attr.startColor, android.R.attr.centerColor, android.R.attr.endColor,
        android.R.attr.centerX, android.R.attr.centerY, android.R.attr.gradientRadius,
    )
    private val A_SIZE = Attrs(android.R.attr.width, android.R.attr.height)
    /**
     * Only the tint of a vector root is read; the vector itself is later inflated by the platform
     * from its id.
     */
    private val A_VECTOR = Attrs(android.R.attr.tint)

    /**
     * Parse [id] and build it. Returns null when the XML is outside the allow-list OR when anything
     * failed while parsing or building.
     */
    fun drawable(ctx: Context, id: Int): Drawable? {
        // Id 0 is never a resource, so it is rejected before any cache or resource lookup.
        if (id == 0) return null
        val r = recipes.getOrPut(id) {
            // Both a null from the parser and any throwable are stored as NONE, so a bad resource
            // costs one parse attempt, not one per call.
            try { parseDrawable(ctx, id) ?: NONE } catch (e: Throwable) { NONE }
        }
        if (r === NONE) return null
        // The role is worked out on every call rather than cached. If the entry name cannot be
        // looked up, ACCENT is used.
        val role = try {
            Th.roleOf(ctx.resources.getResourceEntryName(id))
        } catch (e: Exception) { Th.Role.ACCENT }
        // Building can still fail, for example when a referenced resource is missing; that yields
        // null, but the cached tree stays in place.
        return try { build(ctx, r as Node, role) } catch (e: Throwable) { null }
    }

    /** A `color` *selector*; anything else is declined. */
    fun colorStateList(ctx: Context, id: Int): ColorStateList? {
        if (id == 0) return null
        val r = lists.getOrPut(id) {
            // parseCsl returns NONE on its own for declines; this catch covers anything else it
            // throws.
            try { parseCsl(ctx.resources, id) } catch (e: Throwable) { NONE }
        }
        if (r === NONE) return null
        val role = try {
            Th.roleOf(ctx.resources.getResourceEntryName(id))
        } catch (e: Exception) { Th.Role.ACCENT }
        val n = r as CslNode
        // States are reused from the cached node, and colours are recomputed through Th.c for this
        // call's role.
        return ColorStateList(n.states, IntArray(n.colors.size) { Th.c(n.colors[it], role) })
    }

    // ---- the allow-list resolver -------------------------------------------------------------

    private fun col(ctx: Context, c: Col, role: Th.Role): ColorStateList =
        if (c.cslId != 0) colorStateList(ctx, c.cslId) ?: ContextCompat.getColorStateList(ctx, c.cslId)!!
        else ColorStateList.valueOf(Th.c(c.color, role))

    /**
     * A null from any branch, including a non-local return from a nested child, makes the whole
     * drawable null.
     */
    private fun build(ctx: Context, n: Node, role: Th.Role): Drawable? = when (n) {
        is NColor -> {
            // A colour that refers to a colour-state-list file is handed to the platform as a
            // drawable and is not themed here.
            if (n.c.cslId != 0) ContextCompat.getDrawable(ctx, n.c.cslId)
            else {
                ColorDrawable(Th.c(n.c.color, role))
            }
        }
        is NRef -> drawable(ctx, n.id) ?: ContextCompat.getDrawable(ctx, n.id)
        is NVector -> {
            // Vector inflation is left to the platform; only the tint is applied afterwards.
            val d = ContextCompat.getDrawable(ctx, n.id) ?: return null
            // mutate() keeps the tint on this instance rather than on the constant state the
            // platform shares between drawables of the same resource.
            d.mutate().also { dr ->
                n.tint?.let { dr.setTintList(col(ctx, it, role)) }
            }
        }
        is NSelector -> StateListDrawable().apply {
            // The return null here exits build, not only the loop, so one missing child drops the
            // whole selector.
            for ((st, child) in n.items) addState(st, build(ctx, child, role) ?: return null)
            // Zero or negative durations leave the StateListDrawable defaults in place.
            if (n.enter > 0) setEnterFadeDuration(n.enter)
            if (n.exit > 0) setExitFadeDuration(n.exit)
        }
        is NLayers -> {
            // LayerDrawable takes a FIXED array, so every child must be built before construction
            // and any null aborts the whole thing.
            val children = n.items.map { build(ctx, it.n, role) ?: return null }.toTypedArray()
            LayerDrawable(children).also { ld ->
                n.items.forEachIndexed { i, it ->
                    ld.setLayerInset(i, it.l, it.t, it.r, it.b)
                    // setLayerSize and setLayerGravity exist only from API 23, so on older devices
                    // a layer keeps just its insets.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // -1 means unset. If only one side is set, the other is passed as -1 and
                        // keeps its intrinsic size.
                        if (it.w >= 0 || it.h >= 0) ld.setLayerSize(i, it.w, it.h)
                        if (it.gravity != 0) ld.setLayerGravity(i, it.gravity)
                    }
                }
            }
        }
        is NShape -> {
            // The subclass is chosen only for a fractional radius, because its radius must be
            // recomputed every time the bounds change.
            val g = n.grad
            (if (g != null && g.radiusFrac > 0f) FracRadiusGradient(g.radiusFrac) else GradientDrawable()).apply {
                shape = n.shape
                if (g != null) {
                    gradientType = g.type
                    // With a centre colour, three stops are passed; otherwise two, start then end.
                    colors = if (g.center != null)
                        intArrayOf(Th.c(g.start, role), Th.c(g.center, role), Th.c(g.end, role))
                    else intArrayOf(Th.c(g.start, role), Th.c(g.end, role))
                    orientation = orientation(g.angle)
                    // Linear gradients ignore the centre, so it is set only for radial and sweep
                    // types.
                    if (g.type != GradientDrawable.LINEAR_GRADIENT) setGradientCenter(g.cx, g.cy)
                    // A fractional radius is set by FracRadiusGradient from the bounds, so the
                    // fixed radius is applied only when no fraction was given.
                    if (g.type == GradientDrawable.RADIAL_GRADIENT && g.radiusFrac <= 0f) {
                        gradientRadius = g.radius
                    }
                } else if (n.solid != null) {
                    // A gradient takes precedence: when both a gradient and a solid child are
                    // present, the solid colour is ignored.
                    if (n.solid.cslId != 0) setColor(col(ctx, n.solid, role)) else setColor(Th.c(n.solid.color, role))
                }
                // A stroke with no width or with zero width is dropped, even when a colour was
                // given.
                if (n.strokeW > 0) n.stroke?.let { s ->
                    if (s.cslId != 0) setStroke(n.strokeW, col(ctx, s, role), n.dashW, n.dashG)
                    else setStroke(n.strokeW, Th.c(s.color, role), n.dashW, n.dashG)
                }
                // Per-corner radii win over the single radius. The parser fills radii only when at
                // least one corner differs from the shared radius.
                if (n.radii != null) cornerRadii = n.radii
                else if (n.radius > 0) cornerRadius = n.radius
                // -1 leaves that axis unset. Example: a size with width 24px and no height becomes
                // setSize(24, -1).
                if (n.w > 0 || n.h > 0) setSize(n.w.coerceAtLeast(-1), n.h.coerceAtLeast(-1))
            }
        }
    }

    /** A gradient whose radius is a fraction of the shorter side of its bounds. */
    private class FracRadiusGradient(val frac: Float) : GradientDrawable() {
        /**
         * Runs on every bounds change, so the radius follows the drawable's size rather than being
         * fixed at build time.
         */
        override fun onBoundsChange(bounds: Rect) {
            // Example: frac 0.5 with bounds 200x100 gives radius 0.5 × 100 = 50. Empty bounds are
            // treated as 1px, giving 0.5.
            gradientRadius = frac * min(bounds.width(), bounds.height()).coerceAtLeast(1)
            // The radius is set before the superclass handles the new bounds, so the gradient it
            // prepares already uses that radius.
            super.onBoundsChange(bounds)
        }
    }

    /**
     * Same eight angles [GradientDrawable] exposes, so a `<gradient android:angle>` lands on the
     * orientation that produces it instead of the default left-to-right one.
     */
    private fun orientation(angle: Int): GradientDrawable.Orientation = when ((angle % 360 + 360) % 360) {
        // The angle was normalised into 0–359 first; for example -90 gives (-90 + 360) % 360 =
        // 270, which is TOP_BOTTOM.
        45 -> GradientDrawable.Orientation.BL_TR
        90 -> GradientDrawable.Orientation.BOTTOM_TOP
        135 -> GradientDrawable.Orientation.BR_TL
        180 -> GradientDrawable.Orientation.RIGHT_LEFT
        225 -> GradientDrawable.Orientation.TR_BL
        270 -> GradientDrawable.Orientation.TOP_BOTTOM
        // Any angle that is not a multiple of 45, such as 30, falls to the left-to-right default
        // below.
        315 -> GradientDrawable.Orientation.TL_BR
        else -> GradientDrawable.Orientation.LEFT_RIGHT
    }

    // ---- attribute helpers -------------------------------------------------------------------

    private class Attrs(vararg ids: Int) {
        /**
         * obtainAttributes expects its id array in ascending order, so the ids are sorted once
         * here. The returned TypedArray is indexed by position in this sorted array.
         */
        val sorted = ids.sortedArray()
        /**
         * Returns -1 for an id not in the set. The TypedArray helpers guard against i < 0, but
         * direct TypedArray getters are not given that guard.
         */
        fun at(id: Int): Int = sorted.indexOf(id)
    }

    /**
     * Exactly one field is meaningful: either a literal ARGB colour with cslId 0, or a
     * colour-state-list resource id, in which case color is 0.
     */
    private class Col(val color: Int, val cslId: Int)
    /**
     * Insets are pixel offsets. w and h are -1 when unset, and gravity is 0 when absent.
     */
    private class Layer(val n: Node, val l: Int, val t: Int, val r: Int, val b: Int, val w: Int, val h: Int, val gravity: Int)

    private inline fun <T> Resources.attrs(set: AttributeSet, a: Attrs, f: TypedArray.() -> T): T {
        /**
         * The TypedArray is recycled in the finally block even when f throws Abort, so it cannot
         * leak out of the lambda.
         */
        val ta = obtainAttributes(set, a.sorted)
        try { return f(ta) } finally { ta.recycle() }
    }

    private fun TypedArray.colorAt(i: Int): Col? {
        // An absent attribute gives null, so callers can fall back to a default or treat it as
        // missing.
        if (i < 0 || !hasValue(i)) return null
        val tv = peekValue(i) ?: return null
        return when {
            // Any literal colour form (#rgb, #argb, #rrggbb, #aarrggbb) lands in this type range
            // and is kept as its ARGB int.
            tv.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT -> Col(tv.data, 0)
            // A colour-state-list file resolves to its path string; keep its resource id.
            tv.type == TypedValue.TYPE_STRING && tv.resourceId != 0 -> Col(0, tv.resourceId)
            else -> throw Abort()
        }
    }

    private fun TypedArray.floatOrFraction(i: Int, def: Float): Float {
        if (i < 0 || !hasValue(i)) return def
        val tv = peekValue(i)
        // A fraction is resolved against base 1, so 50% becomes 0.5. Other values go through
        // getFloat with the default.
        return if (tv.type == TypedValue.TYPE_FRACTION) tv.getFraction(1f, 1f) else getFloat(i, def)
    }

    /**
     * Thrown by the parser helpers to decline a resource. It is caught only in parseDrawable and
     * parseCsl.
     */
    private class Abort : Exception()

    // ---- the tree ----------------------------------------------------------------------------

    private sealed class Node
    private class NColor(val c: Col) : Node()
    /**
     * A reference to another drawable resource, built through drawable() so it is themed under its
     * own entry name.
     */
    private class NRef(val id: Int) : Node()
    private class NVector(val id: Int, val tint: Col?) : Node()
    /**
     * Each pair is a state spec (positive ids required, negative ids required absent) and the node
     * to show for it.
     */
    private class NSelector(val items: List<Pair<IntArray, Node>>, val enter: Int, val exit: Int) : Node()
    private class NLayers(val items: List<Layer>) : Node()
    private class NShape(
        val shape: Int,
        val solid: Col?,
        val strokeW: Int, val stroke: Col?, val dashW: Float, val dashG: Float,
        val radius: Float, val radii: FloatArray?,
        val grad: Grad?, val w: Int, val h: Int,
    ) : Node()

    /**
     * start and end are 0 when absent; center is null when absent, which selects a two-colour
     * gradient.
     */
    private class Grad(
        val type: Int, val angle: Int,
        val start: Int, val center: Int?, val end: Int,
        val cx: Float, val cy: Float, val radius: Float,
        // 0 unless `gradientRadius` was a fraction; then the radius is set from the bounds.
        val radiusFrac: Float,
    )

    // ---- parser ------------------------------------------------------------------------------

    /** Null on ANY construct outside the allow-list. */
    private fun parseDrawable(ctx: Context, id: Int): Node? {
        val res = ctx.resources
        // A plain colour resource becomes a solid colour node.
        if (res.getResourceTypeName(id) == "color") {
            // A plain colour value needs no XML parsing. It is resolved once here and then themed
            // at build time.
            return NColor(Col(ContextCompat.getColor(ctx, id), 0))
        }
        /**
         * A resource that is not XML (for example a bitmap) cannot be opened this way and is
         * declined.
         */
        val p = try { res.getXml(id) } catch (e: Exception) { return null }
        return p.use { parser ->
            var ev: Int
            // Skips the prolog and any leading events up to the root element. A document without
            // one is declined.
            do { ev = parser.next() } while (ev != XmlPullParser.START_TAG && ev != XmlPullParser.END_DOCUMENT)
            if (ev != XmlPullParser.START_TAG) return null
            try {
                // A vector root is accepted whole without walking its children, because the
                // platform inflates it.
                if (parser.name == "vector") vector(res, parser, id)
                else element(ctx, parser)
            } catch (e: Abort) { null }
        }
    }

    private fun vector(res: Resources, p: XmlPullParser, id: Int): Node {
        val col = res.attrs(Xml.asAttributeSet(p), A_VECTOR) { colorAt(A_VECTOR.at(android.R.attr.tint)) }
        return NVector(id, col)
    }

    private fun element(ctx: Context, p: XmlPullParser): Node {
        val res = ctx.resources
        // A tag without a name cannot be matched and declines the resource.
        return when (p.name ?: throw Abort()) {
            "shape" -> shape(res, p)
            "color" -> NColor(res.attrs(Xml.asAttributeSet(p), A_SOLID) { colorAt(A_SOLID.at(android.R.attr.color)) } ?: throw Abort())
                .also { skip(p) }
            "selector" -> {
                val (enter, exit) = res.attrs(Xml.asAttributeSet(p), A_SELECTOR) {
                    getInt(A_SELECTOR.at(android.R.attr.enterFadeDuration), 0) to
                        getInt(A_SELECTOR.at(android.R.attr.exitFadeDuration), 0)
                }
                val items = ArrayList<Pair<IntArray, Node>>()
                children(p) { name ->
                    if (name != "item") throw Abort()
                    val st = states(p)
                    val ref = res.attrs(Xml.asAttributeSet(p), A_ITEM_COLOR) { getResourceId(A_ITEM_COLOR.at(android.R.attr.drawable), 0) }
                    // An item with android:drawable becomes a reference and its body is skipped.
                    // Otherwise it must contain exactly one inline child element.
                    items.add(st to if (ref != 0) { skip(p); NRef(ref) } else single(ctx, p))
                }
                NSelector(items, enter, exit)
            }
            "layer-list" -> {
                val items = ArrayList<Layer>()
                children(p) { name ->
                    if (name != "item") throw Abort()
                    // `start`, `end` and `top_offset` are not supported; `id` is allowed.
                    for (i in 0 until p.attributeCount)
                        // The name is compared without its namespace prefix, so any attribute
                        // named start, end or top_offset declines the list, while id passes.
                        if (p.getAttributeName(i) in setOf("start", "end", "id", "top_offset") && p.getAttributeName(i) != "id")
                            throw Abort()
                    val lay = res.attrs(Xml.asAttributeSet(p), A_LAYER) {
                        intArrayOf(
                            getDimensionPixelOffset(A_LAYER.at(android.R.attr.left), 0),
                            getDimensionPixelOffset(A_LAYER.at(android.R.attr.top), 0),
                            getDimensionPixelOffset(A_LAYER.at(android.R.attr.right), 0),
                            getDimensionPixelOffset(A_LAYER.at(android.R.attr.bottom), 0),
                            getDimensionPixelSize(A_LAYER.at(android.R.attr.width), -1),
                            getDimensionPixelSize(A_LAYER.at(android.R.attr.height), -1),
                            getInt(A_LAYER.at(android.R.attr.gravity), 0),
                            getResourceId(A_LAYER.at(android.R.attr.drawable), 0),
                        )
                    }
                    // Index 7 is the drawable reference, as in the selector: a reference skips the
                    // body, and otherwise one inline child is required.
                    val child = if (lay[7] != 0) { skip(p); NRef(lay[7]) } else single(ctx, p)
                    // Indices 0–3 are the left, top, right and bottom insets, 4–5 the width and
                    // height (-1 when unset), and 6 the gravity.
                    items.add(Layer(child, lay[0], lay[1], lay[2], lay[3], lay[4], lay[5], lay[6]))
                }
                NLayers(items)
            }
            else -> throw Abort()
        }
    }

    /** Exactly one child element. */
    private fun single(ctx: Context, p: XmlPullParser): Node {
        var node: Node? = null
        // Zero children or more than one both abort, so an item cannot silently drop extra
        // content.
        children(p) { name ->
            if (node != null) throw Abort()
            // element() consumes the child's whole subtree, so the walk in children resumes at the
            // right depth.
            node = element(ctx, p)
        }
        return node ?: throw Abort()
    }

    private fun shape(res: Resources, p: XmlPullParser): Node {
        // The shape defaults to rectangle when the attribute is absent.
        val shapeType = res.attrs(Xml.asAttributeSet(p), A_SHAPE) { getInt(A_SHAPE.at(android.R.attr.shape), GradientDrawable.RECTANGLE) }
        // Rings are not supported.
        if (shapeType == GradientDrawable.RING) throw Abort()
        var solid: Col? = null
        var strokeW = 0; var stroke: Col? = null; var dashW = 0f; var dashG = 0f
        var radius = 0f; var radii: FloatArray? = null
        var grad: Grad? = null
        // -1 marks an unset size axis, matching what setSize and the size check in build expect.
        var w = -1; var h = -1
        // A child tag outside solid, stroke, gradient, corners and size declines the shape. A
        // repeated tag overwrites the earlier one.
        children(p) { name ->
            when (name) {
                "solid" -> { solid = res.attrs(Xml.asAttributeSet(p), A_SOLID) { colorAt(A_SOLID.at(android.R.attr.color)) }; skip(p) }
                "stroke" -> { res.attrs(Xml.asAttributeSet(p), A_STROKE) {
                    // The width is rounded to whole pixels, and 0 when absent, which makes build
                    // skip the stroke.
                    strokeW = getDimensionPixelSize(A_STROKE.at(android.R.attr.width), 0)
                    stroke = colorAt(A_STROKE.at(android.R.attr.color))
                    dashW = getDimension(A_STROKE.at(android.R.attr.dashWidth), 0f)
                    dashG = getDimension(A_STROKE.at(android.R.attr.dashGap), 0f)
                }; skip(p) }
                "gradient" -> { res.attrs(Xml.asAttributeSet(p), A_GRAD) {
                    // `gradientRadius` may be a dimension, a fraction or a plain float.
                    val rIdx = A_GRAD.at(android.R.attr.gradientRadius)
                    // radiusFrac stays 0 unless the radius was a fraction, which keeps
                    // FracRadiusGradient unused otherwise.
                    var rad = 0f; var radiusFrac = 0f
                    if (hasValue(rIdx)) {
                        val tv = peekValue(rIdx)
                        when (tv.type) {
                            // The fraction is taken against base 1, so 50% gives radiusFrac 0.5
                            // and rad stays 0.
                            TypedValue.TYPE_FRACTION -> radiusFrac = tv.getFraction(1f, 1f)
                            TypedValue.TYPE_DIMENSION -> rad = getDimension(rIdx, 0f)
                            else -> rad = getFloat(rIdx, 0f)
                        }
                    }
                    grad = Grad(
                        getInt(A_GRAD.at(android.R.attr.type), GradientDrawable.LINEAR_GRADIENT),
                        getFloat(A_GRAD.at(android.R.attr.angle), 0f).toInt(),
                        colorAt(A_GRAD.at(android.R.attr.startColor))?.color ?: 0,
                        colorAt(A_GRAD.at(android.R.attr.centerColor))?.color,
                        colorAt(A_GRAD.at(android.R.attr.endColor))?.color ?: 0,
                        floatOrFraction(A_GRAD.at(android.R.attr.centerX), .5f),
                        floatOrFraction(A_GRAD.at(android.R.attr.centerY), .5f),
                        rad,
                        radiusFrac,
                    )
                }; skip(p) }
                "corners" -> { res.attrs(Xml.asAttributeSet(p), A_CORNERS) {
                    val r = getDimensionPixelSize(A_CORNERS.at(android.R.attr.radius), 0).toFloat()
                    // Each corner defaults to the shared radius, so only explicitly different
                    // corners make the per-corner array.
                    val tl = getDimensionPixelSize(A_CORNERS.at(android.R.attr.topLeftRadius), r.toInt()).toFloat()
                    val tr = getDimensionPixelSize(A_CORNERS.at(android.R.attr.topRightRadius), r.toInt()).toFloat()
                    val bl = getDimensionPixelSize(A_CORNERS.at(android.R.attr.bottomLeftRadius), r.toInt()).toFloat()
                    val br = getDimensionPixelSize(A_CORNERS.at(android.R.attr.bottomRightRadius), r.toInt()).toFloat()
                    radius = r
                    if (tl != r || tr != r || bl != r || br != r)
                        // The pairs are ordered top-left, top-right, bottom-right, bottom-left, as
                        // GradientDrawable expects. Example: radius 8 with topLeftRadius 0 gives
                        // [0,0,8,8,8,8,8,8].
                        radii = floatArrayOf(tl, tl, tr, tr, br, br, bl, bl)
                }; skip(p) }
                "size" -> { res.attrs(Xml.asAttributeSet(p), A_SIZE) { w = getDimensionPixelSize(A_SIZE.at(android.R.attr.width), -1); h = getDimensionPixelSize(A_SIZE.at(android.R.attr.height), -1) }; skip(p) }
                else -> throw Abort()
            }
        }
        return NShape(shapeType, solid, strokeW, stroke, dashW, dashG, radius, radii, grad, w, h)
    }

    /** A `selector` colour resource; anything else gives [NONE]. */
    private fun parseCsl(res: Resources, id: Int): Any {
        // Only color-type resources are considered, so a drawable selector passed here is declined
        // at once.
        if (res.getResourceTypeName(id) != "color") return NONE
        val p = try { res.getXml(id) } catch (e: Exception) { return NONE }
        return p.use { parser ->
            var ev: Int
            do { ev = parser.next() } while (ev != XmlPullParser.START_TAG && ev != XmlPullParser.END_DOCUMENT)
            // The root must be a selector; a plain color element, for example, gives NONE.
            if (ev != XmlPullParser.START_TAG || parser.name != "selector") return NONE
            val st = ArrayList<IntArray>(); val cs = ArrayList<Int>()
            try {
                children(parser) { name ->
                    if (name != "item") throw Abort()
                    val s = states(parser)
                    // An item's `android:alpha` is folded into its colour.
                    val c = res.attrs(Xml.asAttributeSet(parser), A_CSL) {
                        val col = colorAt(A_CSL.at(android.R.attr.color)) ?: throw Abort()
                        // An item that points to another colour state list is declined rather than
                        // resolved recursively.
                        if (col.cslId != 0) throw Abort()
                        val a = getFloat(A_CSL.at(android.R.attr.alpha), 1f)
                        // Example: 0x80FF0000 with alpha 0.5 gives alpha 0x80 × 0.5 = 64, so the
                        // result is 0x40FF0000. An alpha of 1 or more leaves the colour unchanged.
                        if (a < 1f) (col.color and 0xffffff) or (((col.color ushr 24) * a).toInt() shl 24) else col.color
                    }
                    // Anything nested inside an item is skipped without checks.
                    skip(parser)
                    st.add(s); cs.add(c)
                }
            } catch (e: Abort) { return NONE }
            // States and colours are kept in parallel, so index i of each describes the same item.
            CslNode(st.toTypedArray(), cs.toIntArray())
        }
    }

    /**
     * Declared after its first use in parseCsl. Object properties are initialised in textual
     * order, so this must be initialised before any parse runs.
     */
    private val A_CSL = Attrs(android.R.attr.color, android.R.attr.alpha)
    private class CslNode(val states: Array<IntArray>, val colors: IntArray)

    /**
     * Only these nine state names are accepted. Any other state_ attribute declines the resource.
     */
    private val STATES = mapOf(
        "state_focused" to android.R.attr.state_focused,
        "state_selected" to android.R.attr.state_selected,
        "state_pressed" to android.R.attr.state_pressed,
        "state_checked" to android.R.attr.state_checked,
        "state_activated" to android.R.attr.state_activated,
        "state_enabled" to android.R.attr.state_enabled,
        "state_hovered" to android.R.attr.state_hovered,
        "state_window_focused" to android.R.attr.state_window_focused,
        "state_checkable" to android.R.attr.state_checkable,
    )

    private fun states(p: XmlPullParser): IntArray {
        val out = ArrayList<Int>()
        for (i in 0 until p.attributeCount) {
            val n = p.getAttributeName(i)
            // Non-state attributes such as color or drawable are left for the caller to read.
            if (!n.startsWith("state_")) continue
            val s = STATES[n] ?: throw Abort()
            // "true" in any case gives the positive id, and any other value the negative id, which
            // means that state must be absent. Example: state_pressed="false" adds -state_pressed.
            out.add(if (p.getAttributeValue(i).equals("true", true)) s else -s)
        }
        return out.toIntArray()
    }

    /** Walk the children of the element [p] is positioned ON. */
    private inline fun children(p: XmlPullParser, f: (String) -> Unit) {
        // XmlPullParser gives an element's end tag the same depth as its start tag, so that depth
        // marks where the walk stops.
        val depth = p.depth
        while (true) {
            val ev = p.next()
            // Reaching the end of the document inside an element means the XML is truncated, so
            // the resource is declined.
            if (ev == XmlPullParser.END_DOCUMENT) throw Abort()
            if (ev == XmlPullParser.END_TAG && p.depth == depth) return
            // Only direct children reach f. A deeper start tag that f left unconsumed is passed
            // over without being checked.
            if (ev == XmlPullParser.START_TAG && p.depth == depth + 1) f(p.name)
        }
    }

    private fun skip(p: XmlPullParser) {
        // If the parser is not on a start tag there is nothing to skip, so the position is left
        // unchanged.
        if (p.eventType != XmlPullParser.START_TAG) return
        val depth = p.depth
        while (true) {
            // An early end of document simply stops the skip; the next read in children then sees
            // it and aborts.
            if (p.next() == XmlPullParser.END_DOCUMENT) return
            if (p.eventType == XmlPullParser.END_TAG && p.depth == depth) return
        }
    }

    /**
     * The parser is closed in the finally block even when f returns early through a non-local
     * return, since the inline body keeps that try/finally.
     */
    private inline fun <T> XmlResourceParser.use(f: (XmlResourceParser) -> T): T = try { f(this) } finally { close() }
}
