/*
 * Draws one row per game: title, short description, icon and a status button. The button's text,
 * background and click listener come from the license, the status and whether DownloadingService
 * has a task for the apk id. getView first picks a choice by license and then lets the status
 * switch override it. It writes the result into the fields mText, mDrawableId and
 * mStatusBtnOnClickListener, plus the current row's price views, and chooseState applies them.
 * Because these fields are per-call scratch state shared across rows, getView must run to
 * completion on a single thread. In offline mode the button listeners get a reduced copy of the
 * game, and the icon falls back to the game's stored bitmap.
 */
package com.welberex.activities.list;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welberex.R;
import com.welberex.activities.BaseActivity;
import com.welberex.core.entity.BaseGameInfo;
import com.welberex.core.entity.Price;
import com.welberex.core.utils.ImageCache;
import com.welberex.entity.GameInfo;
import com.welberex.service.gamedownloading.DownloadingService;
import com.welberex.utils.GamesListenerFactory;
import com.welberex.utils.ImageCacheController;

import java.util.List;

public class GamesAdapter extends ArrayAdapter<GameInfo> {

    /**
     * The same list object is handed to ArrayAdapter, so add and clear on the adapter and writes
     * through getGames() all change this one list.
     */
    private List<GameInfo> mGames;
    private Activity mContext;
    private View.OnClickListener mListener;

    private static final String REGULAR_FONT = "MyriadPro-Regular.otf";

    private static final String BOLD_FONT = "MyriadPro-Bold.otf";

    private Typeface mTitleFont;
    private Typeface mTextFont;

    /**
     * mGame to mStatusBtnOnClickListener hold the row being built in the current getView call;
     * they carry nothing between rows that is meant to be kept.
     */
    private GameInfo mGame;

    private int mDrawableId;
    private String mText;
    private View.OnClickListener mStatusBtnOnClickListener;

    private ImageCacheController mCacheController;

    private Resources mRes;
    

    public GamesAdapter(final Activity context, List<GameInfo> gamesList, View.OnClickListener listener, int layout,
            final ImageCacheController cacheController) {

        // Passing the title view id lets ArrayAdapter inflate or recycle the layout and fill that
        // view; getView then overwrites the text with the game name.
        super(context, layout, R.id.games_act_appTitle, gamesList);

        mCacheController = cacheController;
        mGames = gamesList;
        mContext = context;
        Log.i("ADAPTER", mGames.size() + "");
        mListener = listener;
        // Both fonts are loaded once per adapter from the assets folder, not once per row.
        mTitleFont = Typeface.createFromAsset(context.getAssets(), BOLD_FONT);
        mTextFont = Typeface.createFromAsset(context.getAssets(), REGULAR_FONT);
        mRes = mContext.getResources();
    }

    /**
     * This writes straight into the backing list and then notifies, so the new games appear on the
     * next layout.
     */
    public void addAll(List<GameInfo> games) {
        mGames.addAll(games);
        notifyDataSetChanged();
    }

    public List<GameInfo> getGames() {
        return mGames;
    }

    private RelativeLayout mPriceLayout;
    private TextView mPriceView;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GameInfo serializableGame;

        // super.getView reuses convertView when it is given and inflates the layout otherwise.
        final View currentView = super.getView(position, convertView, parent);
        final TextView titleView = (TextView) currentView.findViewById(R.id.games_act_appTitle);

        titleView.setText(mGames.get(position).getName());
        titleView.setTypeface(mTitleFont, Typeface.BOLD);
        titleView.setShadowLayer(0.4f, 0.5f, 0.5f, Color.WHITE);

        // These are kept in fields only so chooseState can reach the current row's price views.
        mPriceLayout = (RelativeLayout) currentView.findViewById(R.id.games_act_price_back);
        mPriceView = (TextView) currentView.findViewById(R.id.games_act_price_text);
        mPriceView.setShadowLayer(0.3f, 0.3f, 0.3f, Color.WHITE);

        mGame = mGames.get(position);
        // Offline, listeners receive a copy carrying just the apk id, name, description and
        // status.
        if(BaseActivity.isOfflineMode()){
            serializableGame = getSerializableGame(mGame);
        } 
        else
            serializableGame = mGame;

        if (mGame.getLicense() == BaseGameInfo.GameLicense.FREE) {
            // A free game with an active download task for its apk id gets a cancel button;
            // otherwise it gets a start button.
            if (!DownloadingService.hasTask(mGame.getApkId())) {
                mText = mRes.getString(R.string.free);
                mDrawableId = R.drawable.free_btn;
                mStatusBtnOnClickListener = GamesListenerFactory.getListDownloadingStartBtnClickListener(mContext, serializableGame,
                        this);
            } else {
                mText = mRes.getString(R.string.cancel);
                mDrawableId = R.drawable.installed_btn;
                mStatusBtnOnClickListener = GamesListenerFactory.getListDownloadingCancelBtnClickListener(mContext, serializableGame,
                        this);
            }
        } else {
            // Paid BILLED games get nothing here; the status switch below supplies their button.
            if(mGame.getStatus() != BaseGameInfo.GameStatus.BILLED){
                
                Price price = mGame.getPrice();
                if (price != null) {
                    mText = price.toString();
                } else {
                    mText = mRes.getString(R.string.paid);
                }
                mDrawableId = R.drawable.cost_btn;
                mStatusBtnOnClickListener = GamesListenerFactory.getBuyBtnClickListener(mContext, serializableGame);
            }
        }

        // The status overrides the license choice. For example, a free game whose status is
        // INSTALLED ends up showing the play string with the free_btn background.
        if (mGame.getStatus() != null) {
            switch (mGame.getStatus()) {
            case INSTALLED:
                mText = mRes.getString(R.string.play);
                mDrawableId = R.drawable.free_btn;
                mStatusBtnOnClickListener = GamesListenerFactory.getPlayBtnClickListener(mContext, serializableGame);
                break;
            case LOADING:
                mText = mRes.getString(R.string.loading);
                mDrawableId = R.drawable.cost_btn;
                mStatusBtnOnClickListener = GamesListenerFactory.getBuyBtnClickListener(mContext, serializableGame);
                break;
            case NEW_UPDATE:
                if (!DownloadingService.hasTask(mGame.getApkId())) {
                    mText = mRes.getString(R.string.update);
                    mDrawableId = R.drawable.free_btn;
                    mStatusBtnOnClickListener = GamesListenerFactory.getListDownloadingStartBtnClickListener(mContext, serializableGame,
                            this);
                } else {
                    mText = mRes.getString(R.string.cancel);
                    mDrawableId = R.drawable.installed_btn;
                    mStatusBtnOnClickListener = GamesListenerFactory.getListDownloadingCancelBtnClickListener(mContext, serializableGame,
                            this);
                }
                break;
            case BILLED:
                // BILLED is treated like NEW_UPDATE, offering the update string or cancel
                // depending on whether a download task exists.
                if (!DownloadingService.hasTask(mGame.getApkId())) {
                    mText = mRes.getString(R.string.update);
                    mDrawableId = R.drawable.free_btn;
                    mStatusBtnOnClickListener = GamesListenerFactory.getListDownloadingStartBtnClickListener(mContext, serializableGame,
                            this);
                } else {
                    mText = mRes.getString(R.string.cancel);
                    mDrawableId = R.drawable.installed_btn;
                    mStatusBtnOnClickListener = GamesListenerFactory.getListDownloadingCancelBtnClickListener(mContext, serializableGame,
                            this);
                }
                break;
            default:
                break;
            }
        }
        
        // This is applied only after both the license and the status steps have run, so the status
        // choice wins.
        chooseState();

        TextView shDsc = (TextView) currentView.findViewById(R.id.games_act_appShDsc);
        shDsc.setTypeface(mTextFont);
        shDsc.setText(mGames.get(position).getShortDesciption());
        shDsc.setShadowLayer(0.35f, 0.5f, 0.5f, Color.WHITE);

        ImageView image = (ImageView) currentView.findViewById(R.id.games_act_image);
        // The cache is keyed by icon URL. Online, a miss only requests a fetch, so the image is
        // set to null for now; offline, the stored bitmap is used instead.
        Bitmap bitmap = ImageCache.get(mGames.get(position).getIconUrl());
        if (bitmap == null) {
            if(BaseActivity.isOfflineMode()){
                bitmap = mGame.getIcomBitmap();
            } else
            ImageCache.obtainBitmap(mGame.getIconUrl(), mCacheController, mContext);

        }
        image.setImageBitmap(bitmap);

        // The position tag lets the shared row listener tell which row was tapped.
        currentView.setTag(position);
        currentView.setOnClickListener(mListener);
        return currentView;
    }

    /**
     * Only these four fields are copied; every other field keeps the GameInfo default.
     */
    private GameInfo getSerializableGame(GameInfo currentGame) {
        GameInfo serializableGame = new GameInfo();
        serializableGame.setApkId(currentGame.getApkId());
        serializableGame.setName(currentGame.getName());
        serializableGame.setDesciption(currentGame.getDesciption());
        serializableGame.setStatus(currentGame.getStatus());
        return serializableGame;
    }
    
    /**
     * The background goes on the layout, while the text and click handler go on the inner price
     * view.
     */
    private void chooseState() {
        mPriceView.setText(mText);
        mPriceLayout.setBackgroundResource(mDrawableId);
        mPriceView.setOnClickListener(mStatusBtnOnClickListener);
    }

}
