/*
 * Builds the app's dark-themed widgets in code, with no XML layouts. Every size passes through dp,
 * and every background comes from rounded, so corners and borders match. row lays views out side
 * by side and stack lays them top to bottom, with gaps only between views. Dots are styled later
 * through setDotColor, which needs the drawable that dot creates.
 */
package tools.relay.newlay.android

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** Small view helpers. */
internal class Ui(private val ctx: Context) {
  /**
   * Truncates toward zero, so at density 2.75 dp(1) gives 2 and dp(16) gives 44.
   */
  fun dp(v: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics).toInt()

  fun text(size: Float, color: Int = 0xFFECEDF0.toInt(), bold: Boolean = false, mono: Boolean = false): TextView =
    TextView(ctx).apply {
      textSize = size
      setTextColor(color)
      // mono is checked first, so mono with bold still gives plain monospace.
      typeface = when { mono -> Typeface.MONOSPACE; bold -> Typeface.create("sans-serif-medium", Typeface.NORMAL); else -> Typeface.DEFAULT }
    }

  fun card(title: TextView, subtitle: String? = null): LinearLayout = LinearLayout(ctx).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(16), dp(14), dp(16), dp(16))
    background = rounded(0xFF171920.toInt(), dp(16), 0xFF272A34.toInt())
    addView(title)
    if (subtitle != null) addView(text(13f, 0xFF8B90A0.toInt()).apply { this.text = subtitle })
  }

  fun cardTitle(label: String): TextView = text(16f, bold = true).apply { text = label }

  fun button(label: String, primary: Boolean = false, tint: Int = 0xFFECEDF0.toInt(), onClick: () -> Unit): Button =
    Button(ctx).apply {
      text = label
      isAllCaps = false
      // Clearing the animator drops the platform's default press elevation, so the flat rounded
      // background stays as styled.
      stateListAnimator = null
      minHeight = dp(46)
      textSize = 15f
      style(this, primary, tint)
      setOnClickListener { onClick() }
    }

  fun style(button: Button, primary: Boolean, tint: Int = 0xFFECEDF0.toInt()) {
    // A non-primary button with the default tint gets the neutral border; any other tint colours
    // both the border and the text.
    val fill = if (primary) rounded(0xFF8B5CF6.toInt(), dp(12)) else rounded(0xFF171920.toInt(), dp(12), if (tint == 0xFFECEDF0.toInt()) 0xFF272A34.toInt() else tint)
    // The mask's fill only marks where the ripple may draw, clipping it to the same 12dp corners.
    button.background = RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), fill, rounded(0xFFFFFFFF.toInt(), dp(12)))
    button.setTextColor(if (primary) 0xFFFFFFFF.toInt() else tint)
  }

  fun row(children: Array<View>, gap: Int = 8): LinearLayout =
    LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      children.forEachIndexed { i, child ->
        val p = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        // Only gaps between children are added: three children get two start margins.
        if (i > 0) p.marginStart = dp(gap)
        addView(child, p)
      }
    }

  fun field(hintText: String): EditText =
    EditText(ctx).apply {
      hint = hintText
      textSize = 15f
      setTextColor(0xFFECEDF0.toInt())
      setHintTextColor(0xFF8B90A0.toInt())
      background = rounded(0xFF0E0F13.toInt(), dp(10), 0xFF272A34.toInt())
      setPadding(dp(12), dp(12), dp(12), dp(12))
    }

  fun check(label: String): CheckBox =
    CheckBox(ctx).apply {
      text = label
      textSize = 15f
      setTextColor(0xFFECEDF0.toInt())
      buttonTintList = ColorStateList.valueOf(0xFF8B5CF6.toInt())
    }

  fun stat(label: String, value: TextView): LinearLayout =
    LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(12), dp(10), dp(12), dp(10))
      background = rounded(0xFF0E0F13.toInt(), dp(10))
      addView(text(12f, 0xFF8B90A0.toInt()).apply { this.text = label })
      addView(value)
    }

  fun dot(): View = View(ctx).apply {
    background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
  }

  /**
   * The cast only works on a view made by dot(), whose background is a GradientDrawable.
   */
  fun setDotColor(dot: View, color: Int) {
    (dot.background as GradientDrawable).setColor(color)
  }

  /**
   * radius is used as raw pixels, so callers pass dp(...); only the stroke width is converted
   * here.
   */
  fun rounded(fill: Int, radius: Int, stroke: Int? = null): GradientDrawable =
    GradientDrawable().apply {
      setColor(fill)
      cornerRadius = radius.toFloat()
      if (stroke != null) setStroke(dp(1), stroke)
    }

  fun stack(parent: LinearLayout, children: Array<View>, gap: Int = 12) {
    children.forEach { child ->
      val p = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      // The gap is decided by the parent's current child count, so a second call on the same
      // parent also spaces its first new child.
      if (parent.childCount > 0) p.topMargin = dp(gap)
      parent.addView(child, p)
    }
  }

  fun centered(view: TextView): TextView = view.apply { gravity = Gravity.CENTER_HORIZONTAL }
}
