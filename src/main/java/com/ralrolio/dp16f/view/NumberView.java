/*
 * Shows a single decimal digit as an image. setNumber maps 0 through 9 to the drawables g_0 to g_9
 * and maps any other value to b_8. The starting digit comes from the first NumberView styleable
 * attribute in XML, and the image is scaled to fit, centred.
 */
package com.ralrolio.dp16f.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralrolio.dp16f.R;

@SuppressLint("AppCompatCustomView")
public class NumberView extends ImageView {

    private int num = 8; // 预设的数字

    public NumberView(Context context) {
        this(context, null);
    }

    public NumberView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.NumberView, defStyleAttr, 0);
        // Index 0 is the first attribute of R.styleable.NumberView. When that attribute is absent,
        // -1 is read, which overwrites the field's initial 8, so setNumber shows b_8.
        num = typedArray.getInt(0, -1);
        typedArray.recycle();
        setNumber(num);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setNumber(int num) {
        this.num = num;
        switch (this.num) {
            case 0:
                setImageResource(R.drawable.g_0);
                break;
            case 1:
                setImageResource(R.drawable.g_1);
                break;
            case 2:
                setImageResource(R.drawable.g_2);
                break;
            case 3:
                setImageResource(R.drawable.g_3);
                break;
            case 4:
                setImageResource(R.drawable.g_4);
                break;
            case 5:
                setImageResource(R.drawable.g_5);
                break;
            case 6:
                setImageResource(R.drawable.g_6);
                break;
            case 7:
                setImageResource(R.drawable.g_7);
                break;
            case 8:
                setImageResource(R.drawable.g_8);
                break;
            case 9:
                setImageResource(R.drawable.g_9);
                break;
            // Any value outside 0 to 9, such as -1 or 10, lands here; num still keeps the
            // out-of-range value.
            default:
                setImageResource(R.drawable.b_8);
        }
    }
}
