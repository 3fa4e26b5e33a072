/*
 * Shows a community in two passes. onCreate fills the header from the starter's Bundle through
 * showBaseInfo(null), then loadDetail starts CommunityDetailThread, whose handler calls
 * handleCommunityDetail with the result. That callback rewrites the base info from the fetched
 * detail and fills the introduction, the surroundings and traffic rows, the photo category rows
 * and the price chart, hiding any block that has no data. mName, mAddress, mLat, mLon and mPrice
 * start from the Bundle and are replaced by fetched values that are present. The follow, map and
 * houses buttons read these fields when tapped, so they use the latest values.
 */
package com.draratia.android.rent.activity.community;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.BitmapUtils;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.rent.R;
import com.draratia.android.rent.RentData;
import com.draratia.android.rent.activity.ResultActivity;
import com.draratia.android.rent.activity.housedetail.MapNavigationActivity;
import com.draratia.android.rent.data.CommunityDetail;
import com.draratia.android.rent.data.FollowEntry;
import com.draratia.android.rent.thread.CommunityDetailHandler;
import com.draratia.android.rent.thread.CommunityDetailListener;
import com.draratia.android.rent.thread.CommunityDetailThread;
import com.draratia.android.rent.tools.CommonTools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * One community: the starter's Bundle (city, name, sourcecoount, latitude, longitude, price,
 * group_id, image, address, bundle_destination) is shown at once, then the details fetched by
 * CommunityDetailThread fill prices and trends, introduction, surroundings, traffic, the
 * developer and property fields and the photo categories.
 */
public class CommunityDetailActivity extends AbsActivity implements CommunityDetailListener {

    /** bundle_destination when the house detail was opened from a ResultActivity list. */
    private static final int FROM_HOUSE_LIST = 1002;
    /**
     * Lines the introduction shows while collapsed.
     */
    private static final int INTRO_LINES = 5;

    private String mCity;
    private String mName;
    private String mAddress;
    private int mSourceCount;
    private int mPrice;
    private double mLat;
    private double mLon;
    private long mGroupId;
    /**
     * The starter's bundle_destination; only FROM_HOUSE_LIST changes how openHouses starts the
     * list.
     */
    private int mDestination;
    /**
     * Whether the introduction shows in full; reset to collapsed each time a new introduction is
     * shown.
     */
    private boolean mIntroExpanded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableMobClick(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_detail_activity);

        // Missing numeric extras read as 0, which later code treats as unknown. A 0 latitude or
        // longitude hides the map button, a 0 price shows the nothing text, and a 0 count hides
        // the link to the houses.
        Bundle extras = getIntent().getExtras();
        mCity = extras.getString("city");
        if (mCity == null) {
            mCity = RentData.getCurrentCity(this);
        }
        mName = extras.getString("name");
        mAddress = extras.getString("address");
        mSourceCount = extras.getInt("sourcecoount");
        mPrice = extras.getInt("price");
        mLat = extras.getDouble("latitude");
        mLon = extras.getDouble("longitude");
        mGroupId = extras.getLong("group_id");
        mDestination = extras.getInt("bundle_destination");

        ((TextView) findViewById(R.id.community_name)).setText(mName);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.follow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MobClickCombiner.onEvent(CommunityDetailActivity.this, "community", "attention");
                FollowEntry.addCommunityFollow(CommunityDetailActivity.this, mName);
            }
        });
        // The map screen gets the coordinates, price and count current at tap time, which may
        // already come from the fetched detail.
        findViewById(R.id.map_navigate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(CommunityDetailActivity.this, MapNavigationActivity.class);
                i.putExtra("flag", MapNavigationActivity.FLAG_COMMUNITY);
                i.putExtra("latitude", mLat);
                i.putExtra("longitude", mLon);
                i.putExtra("name", mName);
                i.putExtra("city", mCity);
                i.putExtra("price", mPrice);
                i.putExtra("sourcecoount", mSourceCount);
                startActivity(i);
            }
        });
        findViewById(R.id.layout_link_to_houses).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openHouses();
            }
        });
        findViewById(R.id.introduce_detail_control_layout).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        mIntroExpanded = !mIntroExpanded;
                        showIntroState();
                    }
                });
        // Shows the Bundle values at once; the house price line stays hidden until the fetch
        // returns.
        showBaseInfo(null);
        loadDetail();
    }

    private void loadDetail() {
        // Without a network no request is made: the spinner stops and only the Bundle values stay
        // on screen.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            CommonTools.showToast(this, R.string.network_unavailable);
            return;
        }
        new CommunityDetailThread(new CommunityDetailHandler(this), encode(mCity), encode(mName))
                .start();
    }

    /** CommunityDetailThread puts city and name into its URL as given. */
    private static String encode(String s) {
        try {
            // A null value becomes an empty string. UTF-8 is supported on every Java platform, so
            // the fallback to the raw value is not expected to run.
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    @Override
    public void handleCommunityDetail(boolean isSuccess, CommunityDetail detail) {
        // The fetch can finish after the screen is closed; its views are then left untouched.
        if (isDestroyed()) {
            return;
        }
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        if (!isSuccess || detail == null) {
            CommonTools.showToast(this, R.string.load_failed);
            return;
        }
        showBaseInfo(detail);
        showIntro(detail.intro);
        boolean surroundings = false;
        // |= evaluates every showPair call, so each row is filled or hidden, and the section shows
        // when at least one of the eight has text. With || the later rows would be skipped once
        // one returned true.
        surroundings |= showPair(R.id.community_detail_primarySchool_text, detail.primarySchool);
        surroundings |= showPair(R.id.community_detail_kindergarten_text, detail.kindergarten);
        surroundings |= showPair(R.id.community_detail_postOffice_text, detail.postOffice);
        surroundings |= showPair(R.id.community_detail_bank_text, detail.bank);
        surroundings |= showPair(R.id.community_detail_medicalStation_text, detail.medicalStation);
        surroundings |= showPair(R.id.community_detail_school_text, detail.school);
        surroundings |= showPair(R.id.community_detail_businessDistrict_text, detail.businessDistrict);
        surroundings |= showPair(R.id.community_detail_hospital_text, detail.hospital);
        findViewById(R.id.community_surroundings_layout).setVisibility(
                surroundings ? View.VISIBLE : View.GONE);
        // Traffic works the same way with its two rows.
        boolean traffic = showPair(R.id.community_detail_bus_text, detail.bus);
        traffic |= showPair(R.id.community_detail_subway_text, detail.subway);
        findViewById(R.id.traffic_layout).setVisibility(traffic ? View.VISIBLE : View.GONE);
        showPictures(detail);
        showChart(detail.priceCharturl);
    }

    /**
     * Fills name, address, prices and the property fields, from the starter's Bundle while detail is
     * null and from the fetched detail after that.
     */
    private void showBaseInfo(CommunityDetail detail) {
        // House price and the trend phrases come only from the fetched detail. With detail null
        // they stay 0 and empty, so the house price line is hidden.
        int housePrice = 0;
        String trend = "";
        String houseTrend = "";
        if (detail != null) {
            // Fetched values replace Bundle values only when present. An empty name or address,
            // coordinates that are not both above 0, or a rent price of 0 keep what the Bundle
            // gave.
            if (!StringUtils.isEmpty(detail.name)) {
                mName = detail.name;
                ((TextView) findViewById(R.id.community_name)).setText(mName);
            }
            if (!StringUtils.isEmpty(detail.address)) {
                mAddress = detail.address;
            }
            if (detail.lat > 0 && detail.lon > 0) {
                mLat = detail.lat;
                mLon = detail.lon;
            }
            if (detail.rentPrice > 0) {
                mPrice = detail.rentPrice;
            }
            housePrice = detail.housePrice;
            trend = trendPhrase(detail.rentTrend);
            houseTrend = trendPhrase(detail.houseTrend);

            LinearLayout info = (LinearLayout) findViewById(R.id.base_info);
            // Cleared first so a later call does not add the rows twice.
            info.removeAllViews();
            // Example: start 2005 and finish 2008 give "2005 - 2008"; when only one of them is
            // set, that one is used alone.
            String build = detail.start_time;
            if (!StringUtils.isEmpty(detail.finish_time)) {
                build = StringUtils.isEmpty(build) ? detail.finish_time
                        : build + " - " + detail.finish_time;
            }
            // Property and architecture type are joined by a space in the same way, and either is
            // used alone when the other is empty.
            String type = detail.property_type;
            if (!StringUtils.isEmpty(detail.arch_type)) {
                type = StringUtils.isEmpty(type) ? detail.arch_type : type + " " + detail.arch_type;
            }
            // Rows with empty values are skipped, and the block hides when none remain.
            addInfoRow(info, R.string.developer, detail.developer);
            addInfoRow(info, R.string.property_company, detail.property_company);
            addInfoRow(info, R.string.tenement_fee, detail.property_fee);
            addInfoRow(info, R.string.build_time, build);
            addInfoRow(info, R.string.property_type, type);
            addInfoRow(info, R.string.decoration_info, detail.decoration_info);
            addInfoRow(info, R.string.floors, detail.floors);
            addInfoRow(info, R.string.building_area, detail.building_area);
            addInfoRow(info, R.string.cover_area, detail.cover_area);
            addInfoRow(info, R.string.floor_area_ratio, detail.floor_area_ratio);
            info.setVisibility(info.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }
        // Rent line: the formatted price when mPrice is above 0, otherwise the nothing text,
        // followed by the trend phrase, which is empty for a zero trend.
        String nothing = getString(R.string.nothing);
        ((TextView) findViewById(R.id.rent_average)).setText(String.format(
                getString(R.string.rent_average_price),
                mPrice > 0 ? String.format(getString(R.string.rent_average_unit), mPrice) : nothing)
                + trend);
        TextView houseView = (TextView) findViewById(R.id.price);
        // The house price line hides when housePrice is 0, which is always the case before the
        // detail arrives.
        houseView.setVisibility(housePrice > 0 ? View.VISIBLE : View.GONE);
        houseView.setText(String.format(getString(R.string.community_house_price),
                String.format(getString(R.string.rent_average_price_mount), housePrice))
                + houseTrend);
        ((TextView) findViewById(R.id.address)).setText(
                StringUtils.isEmpty(mAddress) ? getString(R.string.address_unknown) : mAddress);
        // Map navigation needs both coordinates above 0; the houses link needs a source count
        // above 0.
        findViewById(R.id.map_navigate).setVisibility(mLat > 0 && mLon > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_link_to_houses).setVisibility(
                mSourceCount > 0 ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.link_to_houses)).setText(String.format(
                getString(R.string.community_detail_sourcecount_2), mSourceCount));
    }

    /** The trend is the change against the month before as a fraction (0.031: 3.1%); 0 shows nothing. */
    private String trendPhrase(double trend) {
        // Example: -0.025 passes the down arrow and 2.5 to the rent_average_phrase format.
        if (trend == 0) {
            return "";
        }
        return String.format(getString(R.string.rent_average_phrase), trend > 0 ? "↑" : "↓",
                Math.abs(trend) * 100);
    }

    private void addInfoRow(LinearLayout info, int labelId, String value) {
        if (!StringUtils.isEmpty(value)) {
            TextView row = new TextView(this);
            row.setTextAppearance(this, android.R.style.TextAppearance_Small);
            row.setTextColor(getResources().getColor(R.color.simple_333333));
            // Each row reads label, a full-width colon, then the value.
            row.setText(getString(labelId) + "：" + value);
            info.addView(row);
        }
    }

    private void showIntro(String intro) {
        // The introduction section is made visible only once the detail has arrived.
        findViewById(R.id.community_introduce).setVisibility(View.VISIBLE);
        TextView introView = (TextView) findViewById(R.id.intro);
        // An introduction of only whitespace counts as none: the unavailable text shows and the
        // expand control is hidden, since there is nothing to expand.
        boolean hasIntro = !StringUtils.isEmpty(intro) && intro.trim().length() > 0;
        introView.setText(hasIntro ? intro : getString(R.string.community_detail_intro_unavailable));
        findViewById(R.id.introduce_detail_control_layout).setVisibility(
                hasIntro ? View.VISIBLE : View.GONE);
        // Each new introduction starts collapsed.
        mIntroExpanded = false;
        showIntroState();
    }

    private void showIntroState() {
        TextView introView = (TextView) findViewById(R.id.intro);
        // Collapsed, the view is capped at INTRO_LINES lines; expanded, it is effectively
        // unlimited. The control's label switches between expand and pack up to match.
        introView.setMaxLines(mIntroExpanded ? Integer.MAX_VALUE : INTRO_LINES);
        ((TextView) findViewById(R.id.community_expand_reduce_textview)).setText(
                mIntroExpanded ? R.string.pack_up : R.string.expand_more);
    }

    /** Shows the value in its text view, or hides the row (label and text) when it is empty. */
    private boolean showPair(int textId, String value) {
        TextView text = (TextView) findViewById(textId);
        boolean has = !StringUtils.isEmpty(value) && value.trim().length() > 0;
        // The text is cleared as well, so a hidden row keeps no value from an earlier call.
        text.setText(has ? value : "");
        ((View) text.getParent()).setVisibility(has ? View.VISIBLE : View.GONE);
        // The result lets handleCommunityDetail hide a whole section when every row in it is
        // empty.
        return has;
    }

    /**
     * One row per photo category that has photos, under the floor-plan and the real-view headers;
     * a row opens the gallery over that category's URLs.
     */
    private void showPictures(CommunityDetail detail) {
        LinearLayout container = (LinearLayout) findViewById(R.id.pic_container);
        container.removeAllViews();
        addPicHeader(container, R.string.community_huxing_pic);
        // Counts the floor-plan categories that got a row; with none, a grey note row says there
        // are no floor plans. Example: if only picHuxingList_2 has 3 URLs, one row shows the
        // flat_2 label with " (3)", rows is 1 and no note is added.
        int rows = 0;
        rows += addPicRow(container, R.string.flat_1, R.string.flat_1_thumbnail, detail.picHuxingList_1);
        rows += addPicRow(container, R.string.flat_2, R.string.flat_2_thumbnail, detail.picHuxingList_2);
        rows += addPicRow(container, R.string.flat_3, R.string.flat_3_thumbnail, detail.picHuxingList_3);
        rows += addPicRow(container, R.string.flat_4, R.string.flat_4_thumbnail, detail.picHuxingList_4);
        rows += addPicRow(container, R.string.flat_5, R.string.flat_5_thumbnail, detail.picHuxingList_5);
        rows += addPicRow(container, R.string.flat_other, R.string.flat_other_thumbnail,
                detail.picHuxingList_other);
        if (rows == 0) {
            addPicRow(container, R.string.community_has_no_flat, 0, null);
        }
        // The real-view block follows the same rule with its single landscape category.
        addPicHeader(container, R.string.community_shijing_pic);
        if (addPicRow(container, R.string.community_landscape, R.string.community_landscape_thumbnail,
                detail.picShijing) == 0) {
            addPicRow(container, R.string.community_has_no_lands, 0, null);
        }
    }

    private void addPicHeader(ViewGroup container, int textId) {
        TextView header = (TextView) LayoutInflater.from(this).inflate(
                R.layout.community_detail_image, container, false);
        header.setText(textId);
        container.addView(header);
    }

    /** Adds a row when urls is null (a plain note) or not empty; returns 1 for a photo row. */
    private int addPicRow(ViewGroup container, int textId, final int titleId, List<String> urls) {
        // An empty list means a category without photos and adds nothing. Note rows are passed
        // titleId 0, which is never read because they get no click listener.
        if (urls != null && urls.isEmpty()) {
            return 0;
        }
        TextView row = (TextView) LayoutInflater.from(this).inflate(
                R.layout.community_detail_classified_gallery, container, false);
        container.addView(row);
        if (urls == null) {
            row.setText(textId);
            row.setTextColor(0xff888888);
            return 0;
        }
        // The URLs are copied to an array when the row is built. On a tap, that array goes to the
        // gallery together with the group id as a string and the thumbnail title.
        final String[] images = urls.toArray(new String[urls.size()]);
        row.setText(getString(textId) + " (" + images.length + ")");
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MobClickCombiner.onEvent(CommunityDetailActivity.this, "community", "image");
                Intent i = new Intent(CommunityDetailActivity.this,
                        CommunityDetailGalleryActivity.class);
                i.putExtra("bundle_community_detail_image", images);
                i.putExtra("bundle_community_id", String.valueOf(mGroupId));
                i.putExtra("thumb_title", getString(titleId));
                startActivity(i);
            }
        });
        return 1;
    }

    /** Loads the price chart image in the background; the block stays hidden without one. */
    private void showChart(final String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // The image is decoded to fit the screen width and a 200 dp height converted to pixels.
        final int width = getResources().getDisplayMetrics().widthPixels;
        final int height = (int) UIUtils.dip2Px(this, 200);
        new Thread() {
            @Override
            public void run() {
                Bitmap bm = null;
                // Any failure in download or decode leaves bm null, and the chart block then stays
                // hidden.
                try {
                    bm = BitmapUtils.decodeBitmap(NetworkUtils.downLoadImage(url), width, height);
                } catch (Exception e) {
                }
                final Bitmap chart = bm;
                // Views are changed only on the UI thread, and not once the screen has been
                // destroyed during the download.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (chart != null && !isDestroyed()) {
                            ((ImageView) findViewById(R.id.chart)).setImageBitmap(chart);
                            findViewById(R.id.chart_container).setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Opens this community's houses. Reached from a house of a ResultActivity list, that list is
     * brought back (and reloaded for this community) instead of stacking another one.
     */
    private void openHouses() {
        // The extras match what ResultActivity reads: keyword, group_id, city and address, using
        // the latest name and address.
        Intent i = new Intent(this, ResultActivity.class);
        i.putExtra("keyword", mName);
        i.putExtra("group_id", mGroupId);
        i.putExtra("city", mCity);
        i.putExtra("address", mAddress);
        // Without this flag a new list is started on top of the current stack.
        if (mDestination == FROM_HOUSE_LIST) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(i);
    }
}
