/*
 * Draws a TopOn native ad. createView inflates native_ad_item with the context given to the
 * constructor, not the one passed in. renderAdView fills the title and description and records
 * those two views as the click targets. getClickView hands back that same list, so it always holds
 * the views of the last ad drawn.
 */
package demo.topon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.anythink.nativead.api.ATNativeAdRenderer;
import com.anythink.nativead.api.NativeAdContent;
import com.fkxgsc.sy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders a native ad into layout native_ad_item: a title and a description.
 */
public class NativeDemoRender implements ATNativeAdRenderer<NativeAdContent> {

    private Context mContext;
    private List<View> mClickView = new ArrayList<>();

    public NativeDemoRender(Context context) {
        mContext = context;
    }

    @Override
    public View createView(Context context, int networkFirmId) {
        return LayoutInflater.from(mContext).inflate(R.layout.native_ad_item, null);
    }

    @Override
    public void renderAdView(View view, NativeAdContent ad) {
        TextView titleView = view.findViewById(R.id.native_ad_title);
        TextView descView = view.findViewById(R.id.native_ad_desc);
        titleView.setText(ad.getTitle());
        descView.setText(ad.getDescriptionText());

        // The views of the last rendered ad take the clicks.
        mClickView.clear();
        mClickView.add(titleView);
        mClickView.add(descView);
    }

    public List<View> getClickView() {
        // The live list is returned, so the next render clears and refills what the caller holds.
        return mClickView;
    }
}
