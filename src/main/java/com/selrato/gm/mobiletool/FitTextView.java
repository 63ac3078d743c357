/*
 * A TextView that resizes its font so that both a reference string (default "88.88") and the
 * current text fit within the view's bounds. resize runs after layout, size changes and text
 * changes. It measures both strings at a 40 px base size and takes the worst width or height ratio
 * against the view, plus a 10% margin. It then scales the font by that ratio and sets equal top
 * and bottom padding to center the text vertically.
 */
package com.selrato.gm.mobiletool;

import android.content.Context;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextViewに指定したテキストに適したフォントサイズを適用するクラス。<br>
 * 
 * 表示領域のサイズが不定の場合にも使用可能
 */
public class FitTextView extends TextView {

    /** 基準フォントサイズ */
    private static final float REF_FONT_SIZE = 40;

    /** 基準文字列 */
    private String refStr = "88.88";

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     */
    public FitTextView(final Context context) {
        super(context);
        setLines(1);
    }

    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     * @param attrs 属性値
     */
    public FitTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     * (非 Javadoc) ビューのレイアウトを決めるメソッド
     */
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        resize();
    }

    /**
     * 最大フォントサイズを決めるための文字列を設定する。
     * 
     * @param s 文字列
     */
    public void SetRefString(final String s) {
        refStr = s;
    }

    /**
     * TextViewに適したフォントサイズを求めるメソッド
     */
    private void doResize() {

        if (refStr != null) {

            // もとのフォントサイズを設定する。
            setTextSize(TypedValue.COMPLEX_UNIT_PX, REF_FONT_SIZE);
            // For example, in a 200×50 view where the reference string measures 100×40 and the
            // text 150×40 at 40 px, scoreRef is 0.8 and scoreText is 0.8. That gives a rate of
            // 0.88 and a font of about 45.5 px.
            Paint p = new Paint(getPaint());
            p.setTextSize(REF_FONT_SIZE);

            int h = getHeight();
            int w = getWidth();

            float w1 = p.measureText(refStr);
            int h1 = getTextHeight(refStr, new TextPaint(getPaint()), w1, getTextSize());

            float w2 = p.measureText((String) getText());
            int h2 = getTextHeight(getText(), new TextPaint(getPaint()), w2, getTextSize());

            double scoreRef = Math.max(h1 / (double) h, w1 / (double) w);
            double scoreText = Math.max(h2 / (double) h, w2 / (double) w);
            double rate = Math.max(scoreRef, scoreText) * 1.1D;

            float adjustedFontSize = (float) (REF_FONT_SIZE / rate);

            setTextSize(TypedValue.COMPLEX_UNIT_PX, adjustedFontSize);
            // Splits the height left over by the resized text evenly between top and bottom
            // padding, so the text sits centered vertically.
            int vpadding = (h - getTextHeight(getText(), new TextPaint(getPaint()), w, adjustedFontSize)) / 2;
            setPadding(getPaddingLeft(), vpadding, getPaddingRight(), vpadding);
        }
    }

    /**
     * TextViewに適したフォントサイズを求める。
     */
    private void resize() {

        // Any exception thrown while measuring is discarded, so layout, size and text callbacks
        // are never interrupted by resizing.
        try {
            doResize();
        } catch (Exception e) {
            // 例外をもみ消す。
        }
    }

    /**
     * テキストを描画するために必要な高さ。
     * 
     * @param source 文字列
     * @param paint ペイント
     * @param width 幅
     * @param textSize 文字サイズ
     * @return 高さ
     */
    private int getTextHeight(final CharSequence source, final TextPaint paint, final float width,
            final float textSize) {

        float lineSpacingMultiplier = 1.0f;
        float lineSpacingExtra = 0.0f;

        TextPaint paintCopy = new TextPaint(paint);
        paintCopy.setTextSize(textSize);

        // The width is rounded up so the text is not wrapped by a fractional pixel; the height
        // returned covers every line the layout produces.
        StaticLayout layout = new StaticLayout(source, paintCopy, (int) Math.ceil(width),
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, true);
        return layout.getHeight();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resize();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before,
            final int after) {
        super.onTextChanged(text, start, before, after);
        resize();
    }
}
