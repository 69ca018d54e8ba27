/*
 * A vertical LinearLayout holding one reload icon that calls WebViewHelper.reload() when tapped.
 * Sizes and paddings are given in a 320-unit design width and scaled to DisplayInfo's width. The
 * icon height follows the drawable's own aspect ratio.
 */
package jp.pelleria.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.pelleria.R;
import jp.pelleria.web.entity.WebViewHelper;

public class RenewButton extends LinearLayout implements View.OnClickListener
{
    /** アクティビティ */
    private Activity activity = null;
    /** ボタン */
    private ImageView btn = null;
    /** リニアレイアウト */
    private LinearLayout linearLayout = null;
    /** アイコンの枚数 */
    private final int ICON_COUNT = 1;
    /** アイコンパス */
    private final int[] icon = { R.drawable.header_reload };

    private WebViewHelper helper;
    /**
     * 画面情報
     */
    private DisplayInfo disp = null;

    /**
     * コンストラクタ
     */
    public RenewButton(Activity act, WebViewHelper helper_)
    {
        super(act);
        activity = act;
        helper = helper_;

        // 画面情報の初期化
        disp = new DisplayInfo(act);

        // ボタンを登録
        setRenewButton();
    }

    /**
     * リニューアルボタンを設置します
     */
    protected void setRenewButton()
    {
        // 一番下のレイアウト
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.TOP);

        // リニアレイアウト(水平)
        linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Left padding comes from getPaddingSize, whose boolean flag chooses right alignment, and
        // top padding comes from getPaddingSizeY; no right or bottom padding is set.
        linearLayout.setPadding(getPaddingSize(constant.RENEW_BUTTON_PADDING_HORIZONTAL, constant.RENEW_BUTTON_ICON_RIGHT),getPaddingSizeY(constant.RENEW_BUTTON_PADDING_TOP),0,0);

        // アイコンボタンを作る
        for (int i = 0; i < ICON_COUNT; i++)
        {
            // アイコン設定
            btn = new ImageView(activity);
            btn.setImageResource(icon[i]);
            btn.setScaleType(ImageView.ScaleType.FIT_XY);
            // IDs start at 10 so the switch in onClick can tell icons apart. Keep the two in step
            // when adding entries to the icon array and ICON_COUNT.
            btn.setId(10 + i);
            btn.setOnClickListener(this);
            linearLayout.addView(btn, new LinearLayout.LayoutParams(getIconWidth(), getIconHeight()));
        }
        addView(linearLayout);
    }

    /**
     * 補間のパディングを取得します
     * @param padPx
     * @return
     */
    private int getPaddingSizeY(int padPx)
    {
        return getPaddingSize(padPx, false);
    }

    /**
     * 補間のパディングを取得します
     * @param padPx
     * @param isRight
     * @return
     */
    private int getPaddingSize(int padPx, boolean isRight)
    {
        if(isRight){
            // Places the icon's right edge padPx design units from the right. On a 1080-pixel
            // display with padPx 10 and a 101-pixel icon, 1080*310/320 = 1046, minus 101 gives
            // 945. Multiplying before dividing keeps integer precision.
            return disp.getWidth() * (getDisplayWidth() - padPx) / getDisplayWidth() - getIconWidth();
        }else{
            return disp.getWidth() * padPx / getDisplayWidth();
        }
    }

    /**
     * アイコンの高さを取得します
     * @return
     */
    public int getIconHeight()
    {
        // 画像のサイズを取得
        Bitmap temp = BitmapFactory.decodeResource(activity.getResources(), icon[0]);
        // The drawable is decoded on every call to read its size. A 60x40 image with a 101-pixel
        // width gives 101*40/60 = 67.
        int x = temp.getWidth();
        int y = temp.getHeight();

        return (int)(getIconWidth() * 1.0 * y) / x;
    }

    /**
     * アイコンの幅を取得します
     * @return
     */
    public int getIconWidth()
    {
        // For example, a design width of 30 on a 1080-pixel display gives 1080*30/320 = 101 after
        // integer division.
        return disp.getWidth() * constant.RENEW_BUTTON_ICON_WIDTH_BASE / getDisplayWidth();
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()){
            case 10:
                helper.reload();
                break;
        }
    }

    private int getDisplayWidth(){
        return 320;
    }
}
