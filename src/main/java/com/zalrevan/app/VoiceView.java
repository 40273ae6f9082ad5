/*
 * Draws and drives a whole voice-changer interface inside one custom View, laid out in a fixed
 * 390-unit-wide coordinate space. onDraw scales that space to the screen, and onTouchEvent maps
 * touches back into it. The boolean screen flags (settings, ranking, drawer, notice, expanded) and
 * the settingsPage string decide what onDraw paints, and onTouchEvent flips those same flags, so
 * both must agree on every hit rectangle. User choices are written to SharedPreferences straight
 * away, while recording, playback, sharing, purchases and support go to the host through
 * ActionListener callbacks. The host pushes state back through setters such as setRecording,
 * setMembershipActive and setRemoteImages, and each of these redraws the view.
 */
package com.zalrevan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no child views: every screen is painted by onDraw and every tap is resolved by coordinate
 * checks in onTouchEvent, so the same layout numbers appear in both places and must be changed
 * together.
 */
public final class VoiceView extends View {
    /**
     * Callbacks the host implements. Every call site checks listener for null first, so events
     * that happen before setActionListener are dropped silently.
     */
    public interface ActionListener {
        void onStartRequested();

        void onStopRequested();

        void onVoiceMessageCompleted();

        void onVoiceRecordingCancelled();

        void onVoiceAdjustmentsChanged(float pitch, float timbre);

        void onPlayLastRequested();

        void onShareLastRequested();

        void onFloatingBallChanged(boolean enabled);

        void onAudioOptionsChanged(boolean forceSpeaker, boolean vibration);

        void onRedeemRequested();

        void onPlansRequested();

        void onOpenAppSettings();

        void onSupportRequested();

        void onToast(String text);
    }

    /**
     * Private preference file that survives restarts. The constructor reads every persisted key
     * from it, and the setters and toggles write back with apply(), which commits asynchronously.
     */
    private final SharedPreferences preferences;
    /**
     * One Paint shared by every drawing helper. Each helper sets only the properties it needs, so
     * the code that switches to STROKE or sets a shader restores FILL or clears the shader
     * afterwards, and the next call starts from a plain fill.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * Display names for the female cards, indexed in step with femaleImages and the female-NN
     * remote keys. The first entry is the only card selectable without membership, and it is the
     * initial selection.
     */
    private final List<String> FEMALE = Arrays.asList(
            "恩惠", "晓语", "玫洛", "雅瑾", "朵语", "梦溪", "米冠", "婉儿", "艺姗", "冰室",
            "珊瑚", "晴雨", "渺渺", "奈奈", "芷萱", "心心", "梦莉", "稚禾", "小佳", "小蜀", "敏慈");
    /**
     * Male card names, indexed in step with maleImages and the male-NN remote keys. Every male
     * card requires membership to select.
     */
    private final List<String> MALE = Arrays.asList(
            "柒尧", "桔向", "栩明", "均喆", "暮皓", "泊港", "芷斐", "乐尚", "果蔚", "蒋五",
            "吴越", "煊年", "润叔", "咏樱", "森森", "大树", "大卫", "老头", "陈夏", "夏天");
    /**
     * Bundled card artwork, sized from the name lists so that index i always pairs with the i-th
     * name. Slots with no matching drawable stay null and draw as grey placeholders.
     */
    private final Bitmap[] femaleImages;
    private final Bitmap[] maleImages;
    private final Bitmap rankStrip;
    /**
     * Artwork supplied by the host, keyed like female-01 or male-20. When present it replaces the
     * bundled image and also turns on the name label and the lock or unlocked badge for that card.
     */
    private final Map<String, Bitmap> remoteImages = new HashMap<>();

    private ActionListener listener;
    /**
     * Recording state as reported by the host. Only setRecording changes it; touches merely ask
     * the host to start or stop.
     */
    private boolean recording;
    private float level;
    private float safeTop;
    private float safeBottom;
    /**
     * Screen flags. onDraw checks settings first, then ranking, and otherwise paints home with
     * drawer, notice and expanded layered on top. onTouchEvent handles expanded first.
     */
    private boolean drawer;
    private boolean notice;
    private boolean ranking;
    private boolean settings;
    private boolean expanded;
    private boolean floatingBall;
    private boolean autoPlay = true;
    private boolean forceSpeaker;
    private boolean delayedPlay;
    private boolean vibration;
    private boolean membershipActive;
    private boolean lastRecordingAvailable;
    /**
     * Selects the settings page: settings for the main list, or profile, permission, tutorial or
     * about. drawSubPage draws any value other than settings, profile, permission or tutorial as
     * the about page.
     */
    private String settingsPage = "settings";
    /**
     * Name of the chosen voice. It is compared by string with card names for the green outline and
     * shown in the expanded panel, and it starts on the free first female voice.
     */
    private String selected = "恩惠";
    /**
     * Pitch and timbre offsets. During drags, updateAdjustment keeps them within -24..24 and
     * -4..4, and they are persisted when a slider drag ends.
     */
    private float pitchAdjustment;
    private float timbreAdjustment;
    /**
     * 0 when no slider is being dragged, 1 for pitch, 2 for timbre. It is chosen on ACTION_DOWN
     * and cleared on both ACTION_DOWN and ACTION_UP.
     */
    private int activeSlider;
    /**
     * Scroll offsets in layout units for the home list, the ranking list and the settings pages.
     * onTouchEvent clamps each between 0 and a maximum that depends on its content.
     */
    private float homeScroll;
    private float rankScroll;
    private float settingsScroll;
    /**
     * Last touch y in screen layout units. The scroll handlers move it forward after each applied
     * step, so each delta covers one move; the bottom-bar swipe keeps the original press point
     * instead.
     */
    private float downY;
    private boolean draggingHome;
    private boolean settingsDragged;
    /**
     * Per-gesture flags, all reset on every ACTION_DOWN: whether the press hit the mic button,
     * whether an upward swipe already cancelled it, whether this press started the recording, and
     * whether the press began on the home bottom bar.
     */
    private boolean microphoneGesture;
    private boolean gestureCancelled;
    private boolean startedInGesture;
    private boolean startedOnBottom;
    /**
     * Press y of the mic gesture; a move 58 units above it cancels the recording.
     */
    private float micDownY;

    /**
     * Restores the saved toggles and slider values before loading artwork, so the first draw
     * already reflects them.
     */
    public VoiceView(Context context) {
        super(context);
        preferences = context.getSharedPreferences("zalrevan-settings", Context.MODE_PRIVATE);
        floatingBall = preferences.getBoolean("floatingBall", false);
        autoPlay = preferences.getBoolean("autoPlay", true);
        forceSpeaker = preferences.getBoolean("forceSpeaker", false);
        delayedPlay = preferences.getBoolean("delayedPlay", false);
        pitchAdjustment = preferences.getFloat("pitchAdjustment", 0f);
        timbreAdjustment = preferences.getFloat("timbreAdjustment", 0f);
        vibration = preferences.getBoolean("vibration", false);
        membershipActive = preferences.getBoolean("membershipActive", false);
        p.setTypeface(Typeface.create("sans", Typeface.NORMAL));
        setBackgroundColor(0xfff5f6f8);
        setWillNotDraw(false);
        setFocusable(true);
        femaleImages = loadCards(context, "voice_female_", FEMALE.size());
        maleImages = loadCards(context, "voice_male_", MALE.size());
        rankStrip = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("hot_rank_strip", "drawable", context.getPackageName()));
    }

    /**
     * Looks up drawables named prefix plus a two-digit index starting at 01, so count 3 with
     * voice_male_ tries voice_male_01 to voice_male_03. getIdentifier returns 0 for an unknown
     * name, and that slot is left null.
     */
    private Bitmap[] loadCards(Context context, String prefix, int count) {
        Bitmap[] images = new Bitmap[count];
        for (int i = 0; i < count; i++) {
            int id = getResources().getIdentifier(prefix + String.format("%02d", i + 1), "drawable", context.getPackageName());
            if (id != 0) {
                images[i] = BitmapFactory.decodeResource(getResources(), id);
            }
        }
        return images;
    }

    public void setActionListener(ActionListener value) {
        listener = value;
    }

    /**
     * Called by the host when recording really starts or stops. The mic colour, the bottom icon,
     * the status text and whether a release counts as a completed message all read this flag.
     */
    public void setRecording(boolean value) {
        recording = value;
        invalidate();
    }

    public void setLevel(float value) {
        level = value;
        invalidate();
    }

    /**
     * Host-side change of the floating ball. It is saved like the settings toggle but does not
     * call onFloatingBallChanged back.
     */
    public void setFloatingBall(boolean value) {
        floatingBall = value;
        preferences.edit().putBoolean("floatingBall", value).apply();
        invalidate();
    }

    public void setLastRecordingAvailable(boolean value) {
        lastRecordingAvailable = value;
        invalidate();
    }

    /**
     * Opens the recording panel from outside and clears every other screen flag, so onDraw takes
     * the home path and the panel covers it.
     */
    public void openExpandedPanel() {
        expanded = true;
        settings = false;
        ranking = false;
        drawer = false;
        notice = false;
        invalidate();
    }

    public void setMembershipActive(boolean value) {
        membershipActive = value;
        preferences.edit().putBoolean("membershipActive", value).apply();
        invalidate();
    }

    public boolean isMemberActive() {
        return membershipActive;
    }

    /**
     * Insets arrive in device pixels; onDraw and onTouchEvent subtract them before dividing by the
     * scale.
     */
    public void setSafeInsets(int top, int bottom) {
        safeTop = top;
        safeBottom = bottom;
        invalidate();
    }

    /**
     * Merges into the existing map, so later batches add or replace keys and never remove earlier
     * images.
     */
    public void setRemoteImages(Map<String, Bitmap> images) {
        remoteImages.putAll(images);
        invalidate();
    }

    /**
     * Draws a baseline-anchored string. It resets style, shader, colour, size and typeface on each
     * call, so callers never inherit a previous stroke or gradient.
     */
    private void text(Canvas c, String value, float x, float y, float size, int color, boolean bold) {
        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
        p.setColor(color);
        p.setTextSize(size);
        p.setTypeface(Typeface.create("sans", bold ? Typeface.BOLD : Typeface.NORMAL));
        c.drawText(value, x, y, p);
    }

    /**
     * Filled rounded rectangle; a radius of 0 gives square-cornered bands such as headers and
     * backgrounds.
     */
    private void fill(Canvas c, float l, float t, float r, float b, float radius, int color) {
        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
        p.setColor(color);
        c.drawRoundRect(new RectF(l, t, r, b), radius, radius, p);
    }

    /**
     * Fills a rounded rectangle with a diagonal gradient from its top-left to its bottom-right
     * corner, then clears the shader so it does not leak into later draws.
     */
    private void gradient(Canvas c, float l, float t, float r, float b, float radius, int start, int end) {
        p.setStyle(Paint.Style.FILL);
        p.setShader(new LinearGradient(l, t, r, b, start, end, Shader.TileMode.CLAMP));
        c.drawRoundRect(new RectF(l, t, r, b), radius, radius, p);
        p.setShader(null);
    }

    /**
     * Line one layout unit wide; it leaves the shared Paint back in FILL style.
     */
    private void line(Canvas c, float x1, float y1, float x2, float y2, int color) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1f);
        p.setColor(color);
        c.drawLine(x1, y1, x2, y2, p);
        p.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Everything is laid out on a 390-unit wide canvas below the top inset.
        float scale = getWidth() / 390f;
        canvas.save();
        canvas.scale(scale, scale);
        // The translation runs after scaling, so the pixel inset is divided by the scale to move
        // down exactly safeTop pixels.
        canvas.translate(0f, safeTop / scale);
        // Visible height in layout units. For a 1080 by 2340 pixel view with insets of 100 at the
        // top and 130 at the bottom, the scale is about 2.769 and h is 2110 / 2.769, about 762.
        float h = (getHeight() - safeTop - safeBottom) / scale;
        fill(canvas, 0, 0, 390, h, 0, 0xfff5f6f8);
        // Settings wins over ranking, and both replace the home screen entirely, overlays
        // included.
        if (settings) {
            drawSettings(canvas, h);
        } else if (ranking) {
            drawRanking(canvas, h);
        } else {
            drawHome(canvas, h);
        }
        canvas.restore();
    }

    /**
     * Home header with a fixed-position title and, at the right, a notice icon with a red dot; a
     * tap there opens the notice.
     */
    private void drawHeader(Canvas c, boolean back) {
        fill(c, 0, 0, 390, 56, 0, 0xffffffff);
        text(c, back ? "‹" : "☰", 16, 39, back ? 40 : 27, 0xff20242a, false);
        text(c, back ? "设置" : "五月变声", back ? 167 : 154, 36, 21, 0xff20242a, true);
        if (!back) {
            text(c, "♟", 348, 38, 24, 0xff20242a, true);
            fill(c, 361, 15, 368, 22, 5, 0xffff1f1f);
        }
        line(c, 0, 56, 390, 56, 0xffe6e8eb);
    }

    /**
     * Paints the fixed header, the clipped scrolling content, the fixed bottom bar, then the
     * overlays. Later overlays paint over earlier ones, so the expanded panel hides the drawer and
     * the notice.
     */
    private void drawHome(Canvas c, float h) {
        drawHeader(c, false);
        c.save();
        // The clip keeps scrolled content between the 56-unit header and the 62-unit bottom bar.
        c.clipRect(0, 56, 390, h - 62);
        c.translate(0, -homeScroll);
        drawHomeContent(c);
        c.restore();
        drawBottom(c, h);
        if (drawer) drawDrawer(c, h);
        if (notice) drawNotice(c);
        if (expanded) drawExpanded(c, h);
    }

    private void drawHomeContent(Canvas c) {
        gradient(c, 9, 67, 381, 154, 18, 0xff354656, 0xff4b4b4b);
        // Background-coloured dots on both edges cut notches into the side of the card.
        fill(c, 9, 98, 20, 116, 9, 0xfff5f6f8);
        fill(c, 370, 98, 381, 116, 9, 0xfff5f6f8);
        text(c, "UID TEST-001", 29, 92, 12, 0xffaeb5be, false);
        text(c, "会员已到期", 29, 116, 19, 0xffff5c5c, true);
        text(c, "到期日期（测试） 2026/10/16 14:46:10", 29, 138, 12, 0xff9ca3ab, false);

        gradient(c, 9, 168, 381, 273, 18, 0xffff744a, 0xffffb27c);
        fill(c, 9, 205, 20, 223, 9, 0xfff5f6f8);
        fill(c, 370, 205, 381, 223, 9, 0xfff5f6f8);
        text(c, "♨", 28, 208, 26, 0xffffffff, true);
        text(c, "音色热度榜", 48, 204, 18, 0xffffffff, true);
        text(c, "查看最受欢迎的音色排行", 29, 231, 12, 0xffffe5d7, false);
        text(c, "共52个音色  ›", 298, 204, 12, 0xffffffff, false);
        if (rankStrip != null) {
            c.drawBitmap(rankStrip, null, new RectF(22, 236, 368, 271), p);
        }
        text(c, "点击这里联系人工客服", 133, 296, 13, 0xff5f93ff, false);

        text(c, "女声系列", 9, 330, 19, 0xff263746, true);
        text(c, "(当前共32音色)", 86, 330, 13, 0xff9aa7b4, false);
        // Three columns 125 units apart and rows 132 units apart. Index 4 lands in column 1, row
        // 1, at (133, 478).
        for (int i = 0; i < femaleImages.length; i++) {
            drawVoiceCard(c, femaleImages[i], 8 + (i % 3) * 125, 346 + (i / 3) * 132, i == 0, "female-" + String.format("%02d", i + 1), FEMALE.get(i));
        }
        // Rounds the female row count up, so 21 cards give 7 rows and put the male title at 346 +
        // 924 + 10 = 1280. onTouchEvent and homeContentHeight repeat this arithmetic and must stay
        // in step.
        int maleTitle = 346 + ((femaleImages.length + 2) / 3) * 132 + 10;
        text(c, "男声系列", 9, maleTitle, 19, 0xff263746, true);
        text(c, "(当前共20音色)", 86, maleTitle, 13, 0xff9aa7b4, false);
        int maleStart = maleTitle + 16;
        for (int i = 0; i < maleImages.length; i++) {
            drawVoiceCard(c, maleImages[i], 8 + (i % 3) * 125, maleStart + (i / 3) * 132, false, "male-" + String.format("%02d", i + 1), MALE.get(i));
        }
    }

    /**
     * Each card is 117 by 120 units. Either the chosen bitmap or a grey placeholder always fills
     * it, but the label gradient, name and badges appear only for cards with a remote image.
     */
    private void drawVoiceCard(Canvas c, Bitmap image, float l, float t, boolean free, String imageId, String name) {
        float r = l + 117;
        float b = t + 120;
        Bitmap remote = remoteImages.get(imageId);
        Bitmap bmp = remote != null ? remote : image;
        if (bmp != null) {
            c.drawBitmap(bmp, null, new RectF(l, t, r, b), p);
        } else {
            fill(c, l, t, r, b, 16, 0xff9a9a9d);
        }
        if (remote != null) {
            gradient(c, l, t + 88, r, b, 10, 0x00000000, 0xcc000000);
            text(c, name, l + 7, b - 8, 12, 0xffffffff, true);
            // Members see an unlocked badge on every such card; everyone else sees a padlock on
            // every such card except the free one.
            if (membershipActive) {
                fill(c, r - 48, t + 6, r - 5, t + 24, 8, 0xff2eae5b);
                text(c, "已解锁", r - 43, t + 19, 9, 0xffffffff, true);
            } else if (!free) {
                p.setColor(0xffffffff);
                c.drawCircle((l + r) / 2, (t + b) / 2, 10, p);
                fill(c, (l + r) / 2 - 6, (t + b) / 2 - 1, (l + r) / 2 + 6, (t + b) / 2 + 11, 3, 0xffffffff);
            }
        }
        // Matched by name rather than index, so the outline shows on whichever card carries the
        // selected name.
        if (selected.equals(name)) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3f);
            p.setColor(0xff2eae5b);
            c.drawRoundRect(new RectF(l + 1, t + 1, r - 1, b - 1), 16, 16, p);
            p.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * The bottom bar shows a stop square while recording and an up chevron otherwise; tapping it
     * or swiping up from it opens the expanded panel.
     */
    private void drawBottom(Canvas c, float h) {
        fill(c, 0, h - 62, 390, h, 0, 0xffffffff);
        text(c, recording ? "■" : "⌃", 184, h - 24, 18, recording ? 0xff6d5df5 : 0xff20242a, true);
    }

    /**
     * Drawer panel 284 units wide. Its rows sit in the y bands that onTouchEvent tests, and taps
     * right of x 284 close it.
     */
    private void drawDrawer(Canvas c, float h) {
        fill(c, 0, 0, 284, h, 0, 0xffffffff);
        text(c, "五月变声", 24, 70, 22, 0xff20242a, true);
        text(c, "个人中心", 28, 132, 15, 0xff374151, false);
        text(c, "体验记录", 28, 180, 15, 0xff374151, false);
        text(c, "设置", 28, 228, 15, 0xff374151, false);
        text(c, "套餐与续费", 28, 276, 15, 0xff374151, false);
        fill(c, 20, h - 78, 264, h - 28, 15, 0xfff1eeff);
        text(c, "联系客服", 103, h - 47, 14, 0xff6d5df5, true);
    }

    /**
     * Notice card; onTouchEvent closes it for any tap below y 270, which includes the lower
     * button.
     */
    private void drawNotice(Canvas c) {
        fill(c, 24, 150, 366, 328, 18, 0xffffffff);
        text(c, "公告", 48, 188, 20, 0xff111827, true);
        text(c, "欢迎使用五月变声", 48, 224, 14, 0xff374151, false);
        text(c, "麦克风仅在你点击体验后启用。", 48, 252, 13, 0xff6b7280, false);
        text(c, "知道了", 290, 300, 14, 0xff6d5df5, true);
    }

    /**
     * Full-screen recording panel whose vertical positions are fractions of h, so it fits any
     * height. onTouchEvent uses the same fractions 0.23, 0.42 and 0.58 for its hit tests.
     */
    private void drawExpanded(Canvas c, float h) {
        fill(c, 0, 0, 390, h, 0, 0xffffffff);
        text(c, "⌄", 181, 30, 26, 0xff111111, true);
        text(c, "当前音色: " + selected, 145, 63, 14, 0xff8794a4, false);
        float pitchY = h * 0.17f;
        float pitchTrackY = h * 0.23f;
        float timbreY = h * 0.36f;
        float timbreTrackY = h * 0.42f;
        text(c, "音调调节", 8, pitchY, 14, 0xff222222, false);
        text(c, "当前: " + Math.round(pitchAdjustment), 60, pitchY, 12, 0xff999999, false);
        drawAdjustmentTrack(c, pitchTrackY, pitchAdjustment, 24f, "-24", "+24");
        text(c, "声音粗细", 8, timbreY, 14, 0xff222222, false);
        text(c, "当前: " + String.format("%.1f", timbreAdjustment), 60, timbreY, 12, 0xff999999, false);
        drawAdjustmentTrack(c, timbreTrackY, timbreAdjustment, 4f, "-4.0", "+4.0");
        // The mic button centre sits 105 units above the bottom. Its 54-unit radius spans h - 159
        // to h - 51, inside the touch box of h - 164 to h - 38.
        float micY = h - 105;
        // The preview and share buttons appear only between recordings, and only once the host
        // reports a last recording.
        if (lastRecordingAvailable && !recording) {
            fill(c, 58, h * 0.58f, 188, h * 0.58f + 48, 13, 0xfff0eeff);
            text(c, "▶ 试听", 91, h * 0.58f + 31, 14, 0xff5544c8, true);
            fill(c, 202, h * 0.58f, 332, h * 0.58f + 48, 13, 0xffeaf4ff);
            text(c, "分享语音", 235, h * 0.58f + 31, 14, 0xff3675b9, true);
        }
        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
        p.setColor(recording ? 0xffef4444 : 0xff191919);
        c.drawCircle(195, micY, 54, p);
        p.setColor(0xffffffff);
        c.drawRoundRect(new RectF(190, micY - 23, 200, micY + 9), 6, 6, p);
        c.drawArc(new RectF(181, micY - 18, 209, micY + 18), 0, 180, false, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3f);
        c.drawLine(195, micY + 19, 195, micY + 29, p);
        c.drawLine(187, micY + 29, 203, micY + 29, p);
        p.setStyle(Paint.Style.FILL);
        // The status text shows cancelled before recording. gestureCancelled stays set until the
        // next press, so the cancelled message persists until then.
        text(c, gestureCancelled ? "已取消" : recording ? "松开完成 · 上滑取消" : "长按录音 · 上滑取消 · 松开发送", 95, h - 22, 12, 0xff8794a4, false);
    }

    /**
     * A dark fill always covers the track from its left end to the zero point; the knob marks the
     * value at zero + 172 × value / range.
     */
    private void drawAdjustmentTrack(Canvas c, float y, float value, float range, String minLabel, String maxLabel) {
        float left = 28f;
        float zero = 190f;
        float right = 362f;
        text(c, minLabel, 5, y + 14, 11, 0xff999999, false);
        text(c, maxLabel, 366, y + 14, 11, 0xff999999, false);
        fill(c, left, y, right, y + 14, 7, 0xffe5e5e5);
        fill(c, left, y, zero, y + 14, 7, 0xff191919);
        // Pitch 12 of range 24 puts the knob at 190 + 172 × 0.5 = 276, the same x that
        // updateAdjustment maps back to 12.
        float knob = zero + (right - zero) * value / range;
        fill(c, knob - 2, y - 6, knob + 2, y + 20, 2, 0xff191919);
    }

    /**
     * The header stays fixed while the list below it scrolls. Twelve rows 112 units apart end at
     * 104 + 11 × 112 + 100 = 1436.
     */
    private void drawRanking(Canvas c, float h) {
        drawHeader(c, true, "热度榜");
        c.save();
        c.clipRect(0, 56, 390, h);
        c.translate(0, -rankScroll);
        text(c, "根据全平台用户使用记录统计，数据不定时更新", 8, 82, 13, 0xff8794a4, false);
        String[] names = {"荣钦", "吴越", "稚禾", "萝莉", "萧五", "晓语", "倾年", "涵涵", "咏恺", "梦溪", "大树", "森森"};
        String[] uses = {"8505 次  累计 8小时3分钟26秒", "8470 次  累计 10小时25分钟52秒", "6847 次  累计 7小时49分钟3秒", "4498 次  累计 4小时27分钟51秒", "3321 次  累计 4小时33分钟13秒", "3131 次  累计 4小时25分钟51秒", "2959 次  累计 3小时13分钟1秒", "2853 次  累计 4小时23分钟45秒", "2790 次  累计 2小时42分钟34秒", "2410 次  累计 2小时11分钟5秒", "2014 次  累计 1小时58分钟", "1995 次  累计 1小时41分钟"};
        for (int i = 0; i < names.length; i++) {
            float y = 104 + i * 112;
            fill(c, 4, y, 386, y + 100, 16, 0xffffffff);
            text(c, String.valueOf(i + 1), 18, y + 57, 20, i == 0 ? 0xffff643d : i == 1 ? 0xffff8b4d : i == 2 ? 0xffffb347 : 0xff8d98a4, true);
            // Even rows use a female image and odd rows a male one; the modulo wraps the index if
            // a list is shorter than the row number.
            Bitmap image = i % 2 == 0 ? femaleImages[i % femaleImages.length] : maleImages[i % maleImages.length];
            if (image != null) c.drawBitmap(image, null, new RectF(62, y + 18, 112, y + 68), p);
            text(c, names[i], 124, y + 38, 15, 0xff20242a, false);
            fill(c, 160, y + 20, 219, y + 40, 5, i % 3 == 2 ? 0xfffff0e2 : 0xffeaf2fa);
            text(c, i % 3 == 2 ? "高级会员" : "普通会员", 164, y + 35, 10, i % 3 == 2 ? 0xfff08a2b : 0xff4b91d0, false);
            text(c, "使用 " + uses[i], 124, y + 67, 12, 0xff8794a4, false);
        }
        c.restore();
    }

    /**
     * The whole page, header included, is translated by settingsScroll, so settingsTouch must add
     * the scroll to the touch y for both the back button and the rows.
     */
    private void drawSettings(Canvas c, float h) {
        c.save();
        c.translate(0, -settingsScroll);
        // Subpages share the same scroll offset, which every page switch resets to 0.
        if (!"settings".equals(settingsPage)) {
            drawSubPage(c, h);
            c.restore();
            return;
        }
        drawHeader(c, true, "设置");
        text(c, "功能设置", 14, 80, 15, 0xff96a2af, false);
        fill(c, 8, 92, 382, 414, 14, 0xffffffff);
        drawToggleRow(c, 110, "▣", "悬浮球", "在其他应用上方显示控制球", floatingBall);
        drawToggleRow(c, 170, "▣", "悬浮窗自动播放", "悬浮窗变声完成后自动播放音频", autoPlay);
        drawToggleRow(c, 230, "◖", "强制外放", "强制使用扬声器播放", forceSpeaker);
        drawToggleRow(c, 290, "◴", "延迟播放", "倒计时播放变声音频", delayedPlay);
        drawToggleRow(c, 350, "▥", "震动提醒", "延迟播放辅助使用,详细看下面使用教程", vibration);

        text(c, "会员与服务", 14, 448, 15, 0xff96a2af, false);
        fill(c, 8, 462, 382, 588, 14, 0xffffffff);
        drawLinkRow(c, 477, "▧", "卡密兑换", "使用兑换码激活会员");
        drawLinkRow(c, 537, "♛", "套餐与续费", "管理当前会员套餐");

        text(c, "账号与信息", 14, 620, 15, 0xff96a2af, false);
        fill(c, 8, 634, 382, 878, 14, 0xffffffff);
        drawLinkRow(c, 648, "●", "个人中心", "查看和管理个人信息");
        drawLinkRow(c, 708, "▦", "权限检查", "检查应用所需权限状态");
        drawLinkRow(c, 768, "◉", "使用教程", "查看变声功能使用方法");
        drawLinkRow(c, 828, "●", "关于应用", "版本 1.0.0");
        c.restore();
    }

    /**
     * Header for the settings pages and the ranking list; unlike the home header it has no notice
     * icon.
     */
    private void drawHeader(Canvas c, boolean back, String title) {
        fill(c, 0, 0, 390, 56, 0, 0xffffffff);
        text(c, back ? "‹" : "☰", 16, 39, back ? 40 : 27, 0xff20242a, false);
        // Measure at the title's own size and weight so it is centred.
        p.setTextSize(21);
        p.setTypeface(Typeface.create("sans", Typeface.BOLD));
        text(c, title, 195 - p.measureText(title) / 2f, 36, 21, 0xff20242a, true);
        line(c, 0, 56, 390, 56, 0xffe6e8eb);
    }

    /**
     * Draws the subpage chosen by settingsPage; its row y values are the bands that settingsTouch
     * tests for that page.
     */
    private void drawSubPage(Canvas c, float h) {
        // Any page name other than profile, permission or tutorial falls through to the about
        // title and body.
        String title = "profile".equals(settingsPage) ? "个人中心" : "permission".equals(settingsPage) ? "权限检查" : "tutorial".equals(settingsPage) ? "使用教程" : "关于";
        drawHeader(c, true, title);
        if ("profile".equals(settingsPage)) {
            gradient(c, 9, 76, 381, 153, 16, 0xff1e3a63, 0xff294b87);
            text(c, "UID TEST-001", 28, 108, 13, 0xffffffff, false);
            text(c, "demo.user@example.test", 28, 132, 12, 0xffd8e5ff, false);
            text(c, "会员已到期", 300, 112, 12, 0xffffc0c0, true);
            text(c, "账号信息", 14, 188, 14, 0xff96a2af, false);
            fill(c, 8, 200, 382, 310, 16, 0xffffffff);
            drawLinkRow(c, 214, "●", "登录邮箱", "demo.user@example.test");
            drawLinkRow(c, 274, "▧", "设备名称", "当前 Android 设备");
            fill(c, 8, 336, 382, 388, 14, 0xff202020);
            text(c, "退出登录", 165, 369, 14, 0xffffffff, true);
            fill(c, 8, 402, 382, 454, 14, 0xffffffff);
            text(c, "注销账号", 165, 435, 14, 0xffef4444, true);
        } else if ("permission".equals(settingsPage)) {
            text(c, "权限状态", 14, 80, 14, 0xff96a2af, false);
            fill(c, 8, 94, 382, 304, 16, 0xffffffff);
            drawLinkRow(c, 108, "◉", "麦克风", "已授权，用于实时变声");
            drawLinkRow(c, 168, "▣", "悬浮窗", floatingBall ? "已开启" : "未开启");
            drawLinkRow(c, 228, "▧", "通知", "系统按需管理");
        } else if ("tutorial".equals(settingsPage)) {
            text(c, "发送变声语音（苹果）", 14, 82, 16, 0xff20242a, true);
            fill(c, 8, 96, 382, 390, 16, 0xffffffff);
            text(c, "1  开启悬浮窗", 26, 132, 14, 0xff20242a, true);
            text(c, "返回应用后点击左上角菜单开启悬浮球", 26, 154, 12, 0xff6b7280, false);
            text(c, "2  选择并完成音色", 26, 194, 14, 0xff20242a, true);
            text(c, "在主页点选音色，点击底部体验面板", 26, 216, 12, 0xff6b7280, false);
            text(c, "3  点击发送按钮", 26, 256, 14, 0xff20242a, true);
            text(c, "悬浮窗完成变声后自动播放或发送", 26, 278, 12, 0xff6b7280, false);
            text(c, "延迟播放适用于需要先录音再变声的场景。", 26, 340, 12, 0xffb45309, false);
        } else {
            text(c, "五月变声", 164, 104, 20, 0xff20242a, true);
            text(c, "v1.0.0", 174, 128, 12, 0xff96a2af, false);
            fill(c, 8, 156, 382, 340, 16, 0xffffffff);
            drawLinkRow(c, 170, "▧", "用户协议", "查看服务条款");
            drawLinkRow(c, 230, "◉", "隐私政策", "查看隐私说明");
            drawLinkRow(c, 290, "●", "联系邮箱", "support@example.test");
        }
    }

    /**
     * Switch row 60 units tall. settingsTouch picks the row by (y - 110) / 60, which matches rows
     * drawn from y 110 in steps of 60.
     */
    private void drawToggleRow(Canvas c, float y, String icon, String title, String subtitle, boolean on) {
        text(c, icon, 26, y + 29, 22, 0xff20242a, true);
        text(c, title, 57, y + 18, 16, 0xff20242a, false);
        text(c, subtitle, 57, y + 39, 12, 0xff96a2af, false);
        fill(c, 328, y + 9, 368, y + 43, 18, on ? 0xff202020 : 0xffe1e6eb);
        p.setColor(0xffffffff);
        // The knob sits right when the switch is on and left when it is off; this circle relies on
        // the FILL style left by fill.
        c.drawCircle(on ? 356 : 340, y + 26, 11, p);
        line(c, 24, y + 58, 374, y + 58, 0xffe5e7eb);
    }

    /**
     * Navigation row with a trailing chevron; its 60-unit spacing matches the link-row bands in
     * settingsTouch.
     */
    private void drawLinkRow(Canvas c, float y, String icon, String title, String subtitle) {
        text(c, icon, 26, y + 30, 21, 0xff20242a, true);
        text(c, title, 57, y + 20, 16, 0xff20242a, false);
        text(c, subtitle, 57, y + 41, 12, 0xff96a2af, false);
        text(c, "›", 354, y + 29, 28, 0xffb1bac5, false);
        line(c, 24, y + 59, 374, y + 59, 0xffe5e7eb);
    }

    /**
     * Always returns true, so the view receives the whole gesture. ACTION_DOWN records the press
     * and handles immediate presses, ACTION_MOVE handles sliders, cancel swipes and scrolling, and
     * ACTION_UP resolves taps.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Map the touch into the same 390-unit layout coordinates used for drawing.
        float scale = getWidth() / 390f;
        float x = event.getX() / scale;
        // Subtracting the top inset before scaling mirrors the translate in onDraw, so x and y are
        // layout units with 0 at the top of the header.
        float y = (event.getY() - safeTop) / scale;
        float h = (getHeight() - safeTop - safeBottom) / scale;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = y;
            draggingHome = false;
            settingsDragged = false;
            activeSlider = 0;
            microphoneGesture = false;
            gestureCancelled = false;
            startedInGesture = false;
            // A bottom-bar press counts only on the bare home screen; the 70-unit band is a little
            // taller than the 62-unit bar.
            startedOnBottom = !expanded && !settings && !ranking && !drawer && !notice && y > h - 70f;
            if (expanded) {
                float pitchTrackY = h * 0.23f;
                float timbreTrackY = h * 0.42f;
                // Pitch is checked first, so a press within 32 units of both tracks drives pitch;
                // the press itself already moves the knob.
                if (Math.abs(y - pitchTrackY) < 32f) {
                    activeSlider = 1;
                    updateAdjustment(x);
                } else if (Math.abs(y - timbreTrackY) < 32f) {
                    activeSlider = 2;
                    updateAdjustment(x);
                } else {
                    float previewY = h * 0.58f;
                    float micTouchTop = h - 164f;
                    // The preview row is split at x 195: the left half plays the last recording
                    // and the right half shares it. The band is 54 units tall, a little taller
                    // than the 48-unit buttons.
                    if (lastRecordingAvailable && y >= previewY && y <= previewY + 54f && x >= 42f && x <= 348f) {
                        if (x < 195f) {
                            if (listener != null) listener.onPlayLastRequested();
                        } else if (listener != null) listener.onShareLastRequested();
                    } else if (y > micTouchTop && y < micTouchTop + 126f && x > 105f && x < 285f) {
                        // A press while recording acts as tap-to-stop. startedInGesture stays
                        // false, so neither the cancel swipe nor the release applies to it.
                        microphoneGesture = true;
                        startedInGesture = !recording;
                        micDownY = y;
                        if (listener != null) {
                            // The view only requests a start; recording becomes true only when the
                            // host calls setRecording.
                            if (recording) listener.onStopRequested();
                            else listener.onStartRequested();
                        }
                    }
                }
            }
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // An active slider keeps tracking the finger even after it leaves the track's band.
            if (expanded && activeSlider != 0) {
                updateAdjustment(x);
                return true;
            }
            // The cancel fires only once because gestureCancelled blocks repeats; the host
            // receives a stop request followed by the cancellation.
            if (expanded && microphoneGesture && startedInGesture && !gestureCancelled && y < micDownY - 58f) {
                gestureCancelled = true;
                if (listener != null) {
                    listener.onStopRequested();
                    listener.onVoiceRecordingCancelled();
                }
                invalidate();
                return true;
            }
            // Swiping 24 units up from the bottom bar opens the panel at once; clearing
            // startedOnBottom keeps the release from opening it again.
            if (startedOnBottom && !expanded && y < downY - 24f) {
                expanded = true;
                startedOnBottom = false;
                invalidate();
                return true;
            }
            if (settings) {
                float delta = downY - y;
                if (Math.abs(delta) > 1f) {
                    settingsDragged = true;
                    // Clamped between 0 and 934 - h, which is about 172 at h = 762.
                    settingsScroll = Math.max(0f, Math.min(Math.max(0f, 934f - h), settingsScroll + delta));
                    downY = y;
                    invalidate();
                }
                return true;
            }
            if (ranking) {
                float delta = downY - y;
                if (Math.abs(delta) > 1f) {
                    // Ranking content ends near 1448 and the visible list is h - 56 tall, so h =
                    // 762 allows 742 units of scroll.
                    rankScroll = Math.max(0f, Math.min(Math.max(0f, 1448f - (h - 56f)), rankScroll + delta));
                    downY = y;
                    invalidate();
                }
                return true;
            }
            // A move that began on the bottom bar is left to the swipe check above, which measures
            // from the press point.
            if (!drawer && !notice && !expanded && !startedOnBottom) {
                float delta = downY - y;
                if (Math.abs(delta) > 2f) {
                    // Moves of more than 2 units mark the gesture as a drag, so the release is not
                    // treated as a tap on a card.
                    homeScroll = Math.max(0f, Math.min(homeMaxScroll(h), homeScroll + delta));
                    downY = y;
                    draggingHome = true;
                    invalidate();
                }
                return true;
            }
            return true;
        }
        // Any other action, such as ACTION_CANCEL, is consumed without resolving a tap.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;

        // Inside the panel, a release first finishes a slider drag or a mic gesture; only a plain
        // tap above y 52, where the collapse chevron is drawn, closes the panel.
        if (expanded) {
            if (activeSlider != 0) {
                updateAdjustment(x);
                // Values are saved once per drag rather than on every move.
                preferences.edit()
                        .putFloat("pitchAdjustment", pitchAdjustment)
                        .putFloat("timbreAdjustment", timbreAdjustment)
                        .apply();
                activeSlider = 0;
                return true;
            }
            if (microphoneGesture) {
                // A message counts as complete only when this press started it, it was not swiped
                // away and the host still reports recording. A release before the host confirms
                // the start ends without either callback.
                boolean complete = startedInGesture && !gestureCancelled && recording;
                if (complete && listener != null) {
                    listener.onStopRequested();
                    listener.onVoiceMessageCompleted();
                }
                microphoneGesture = false;
                invalidate();
                return true;
            }
            if (y < 52f) {
                expanded = false;
                invalidate();
            }
            return true;
        }
        if (settings) {
            if (settingsDragged) {
                settingsDragged = false;
                return true;
            }
            // Settings rows live in scrolled coordinates, hence the offset; a release that ends a
            // drag is swallowed instead.
            return settingsTouch(x, settingsScroll + y);
        }
        if (ranking) {
            // Back area of the fixed ranking header; leaving resets the scroll, so the list
            // reopens at the top.
            if (y < 58f && x < 80f) {
                ranking = false;
                rankScroll = 0f;
                invalidate();
            }
            return true;
        }
        // A home drag ends without counting as a tap.
        if (draggingHome) return true;
        float screenY = y;
        // From here, y is in content coordinates for hits on the scrolled cards and banners, while
        // screenY serves the fixed header, the bottom bar and the overlays.
        y = y + homeScroll;

        // Overlays are checked before any content, so while one is open no tap reaches the cards
        // beneath it.
        if (notice) {
            if (screenY > 270f) {
                notice = false;
                invalidate();
            }
            return true;
        }
        // A press that began on the bottom bar opens the panel wherever it is released, since such
        // presses never become home drags.
        if (startedOnBottom) {
            expanded = true;
            startedOnBottom = false;
            invalidate();
            return true;
        }
        if (drawer) {
            // Taps right of the 284-unit panel close it; taps inside it that miss every row band
            // leave it open.
            if (x > 284f) drawer = false;
            else if (screenY >= 204f && screenY < 252f) {
                drawer = false;
                settings = true;
                settingsPage = "settings";
                settingsScroll = 0f;
            } else if (screenY >= 252f && screenY < 305f) {
                drawer = false;
                if (listener != null) listener.onPlansRequested();
            } else if (screenY > h - 100f) {
                drawer = false;
                if (listener != null) listener.onSupportRequested();
            } else if (screenY >= 110f && screenY < 160f) {
                drawer = false;
                settings = true;
                settingsPage = "profile";
                settingsScroll = 0f;
            }
            invalidate();
            return true;
        }
        // The left end of the home header opens the drawer, and the right end, where the notice
        // icon sits, opens the notice.
        if (screenY < 58f && x < 72f) {
            drawer = true;
            invalidate();
            return true;
        }
        if (screenY < 58f && x > 320f) {
            notice = true;
            invalidate();
            return true;
        }
        // The ranking banner is tested before the support link, so y 270 to 273 opens the ranking.
        if (y >= 168f && y <= 273f) {
            ranking = true;
            rankScroll = 0f;
            invalidate();
            return true;
        }
        if (y > 270f && y < 315f) {
            if (listener != null) listener.onSupportRequested();
            return true;
        }
        // The card bands repeat drawHomeContent's arithmetic; touches in the gap between the two
        // sections fall through.
        int femaleStart = 346;
        int femaleEnd = femaleStart + ((femaleImages.length + 2) / 3) * 132;
        int maleTitle = femaleEnd + 10;
        int maleStart = maleTitle + 16;
        if (y >= femaleStart && y < femaleEnd) {
            selectCard(x, y, femaleStart, femaleImages.length, FEMALE);
            return true;
        }
        if (y >= maleStart && y < maleStart + ((maleImages.length + 2) / 3) * 132) {
            selectCard(x, y, maleStart, maleImages.length, MALE);
            return true;
        }
        // Reached only when the press did not start in the bottom band.
        if (screenY > h - 70f) {
            expanded = true;
            invalidate();
            return true;
        }
        return true;
    }

    /**
     * Content height in layout units, using the same rounding up as drawHomeContent: 21 and 20
     * cards give 2220.
     */
    private float homeContentHeight() {
        int femaleEnd = 346 + ((femaleImages.length + 2) / 3) * 132;
        int maleTitle = femaleEnd + 10;
        int maleStart = maleTitle + 16;
        return maleStart + ((maleImages.length + 2) / 3) * 132;
    }

    private float homeMaxScroll(float h) {
        // Content coordinates already include the 56-unit header, so the content's end only has
        // to reach the 62-unit bar. For example, content of 1296 + 7 × 132 = 2220 at h = 762
        // allows 2220 - 700 = 1520 of scroll.
        return Math.max(0f, homeContentHeight() - (h - 62f));
    }

    /**
     * Maps finger x to a ratio around the track's zero point at 190 with a 172-unit half width,
     * then scales it by 24 for pitch or 4 for timbre. For example, x = 276 gives 0.5, which is 12
     * or 2.0.
     */
    private void updateAdjustment(float x) {
        float center = 190f;
        float range = 172f;
        // Clamping keeps the values in range even when the finger runs past the track ends.
        float ratio = Math.max(-1f, Math.min(1f, (x - center) / range));
        if (activeSlider == 1) {
            pitchAdjustment = ratio * 24f;
        } else if (activeSlider == 2) {
            timbreAdjustment = ratio * 4f;
        }
        // The host hears both current values after every change, including the one made by the
        // initial press.
        if (listener != null) listener.onVoiceAdjustmentsChanged(pitchAdjustment, timbreAdjustment);
        invalidate();
    }

    /**
     * Turns a content-space touch into a card index. A locked card sends the user to the plans
     * instead of selecting it.
     */
    private void selectCard(float x, float y, int start, int count, List<String> names) {
        // Casting truncates toward zero, so the 8-unit gap after each card counts as that card,
        // and x just left of 8 still gives column 0. For x 150, y 500 and start 346, the result is
        // column 1, row 1, index 4.
        int col = (int) ((x - 8) / 125);
        int row = (int) ((y - start) / 132);
        int index = row * 3 + col;
        // Guards against a partial last row: with 20 male cards, row 6 column 2 gives index 20,
        // which is ignored.
        if (col < 0 || col >= 3 || row < 0 || index < 0 || index >= count) return;
        // Only the first female voice is free without membership.
        if (index != 0 || start != 346) {
            if (!membershipActive) {
                if (listener != null) listener.onPlansRequested();
                invalidate();
                return;
            }
        }
        selected = names.get(index);
        if (listener != null) listener.onToast("已选择音色：" + selected);
        invalidate();
    }

    /**
     * y already includes settingsScroll, matching the translated drawing; the method always
     * returns true.
     */
    private boolean settingsTouch(float x, float y) {
        // Back from a subpage returns to the main list; back from the main list leaves settings.
        if (y < 58f && x < 80f) {
            if (!"settings".equals(settingsPage)) settingsPage = "settings";
            else settings = false;
            settingsScroll = 0f;
            invalidate();
            return true;
        }
        if ("settings".equals(settingsPage)) {
            if (y >= 110f && y < 410f && x > 300f) {
                // Any tap right of x 300 in the five-row block toggles a row; y 235 gives row (235
                // - 110) / 60 = 2, which is force speaker.
                int row = (int) ((y - 110f) / 60f);
                if (row == 0) {
                    floatingBall = !floatingBall;
                    preferences.edit().putBoolean("floatingBall", floatingBall).apply();
                    if (listener != null) listener.onFloatingBallChanged(floatingBall);
                } else if (row == 1) {
                    autoPlay = !autoPlay;
                    preferences.edit().putBoolean("autoPlay", autoPlay).apply();
                } else if (row == 2) {
                    // Force speaker and vibration changes both send the current pair, so the host
                    // always gets both values together.
                    forceSpeaker = !forceSpeaker;
                    preferences.edit().putBoolean("forceSpeaker", forceSpeaker).apply();
                    if (listener != null) listener.onAudioOptionsChanged(forceSpeaker, vibration);
                } else if (row == 3) {
                    delayedPlay = !delayedPlay;
                    preferences.edit().putBoolean("delayedPlay", delayedPlay).apply();
                } else {
                    vibration = !vibration;
                    preferences.edit().putBoolean("vibration", vibration).apply();
                    if (listener != null) listener.onAudioOptionsChanged(forceSpeaker, vibration);
                }
                invalidate();
                return true;
            }
            // The redeem row covers y 462 to 537 and the plans row covers the rest of the card.
            if (y >= 462f && y < 598f) {
                if (y < 537f) {
                    if (listener != null) listener.onRedeemRequested();
                } else {
                    if (listener != null) listener.onPlansRequested();
                }
                return true;
            }
            if (y >= 634f && y < 878f) {
                // The rows switch at 704, 764 and 824, each just above the next drawn row's top
                // (708, 768, 828).
                if (y < 704f) settingsPage = "profile";
                else if (y < 764f) settingsPage = "permission";
                else if (y < 824f) settingsPage = "tutorial";
                else settingsPage = "about";
                settingsScroll = 0f;
                invalidate();
                return true;
            }
        } else {
            // Any tap on the permission card opens the app's system settings, whichever row it
            // hits.
            if ("permission".equals(settingsPage) && y >= 94f && y < 304f) {
                if (listener != null) listener.onOpenAppSettings();
                return true;
            }
            // The upper button, above y 390, and the lower button each show a different toast.
            if ("profile".equals(settingsPage) && y >= 336f && y < 454f) {
                if (listener != null) listener.onToast(y < 390f ? "本地体验账号无需退出" : "账号注销请联系人工客服");
                return true;
            }
            if ("about".equals(settingsPage) && y >= 156f && y < 340f) {
                // The 联系邮箱 row copies the address through onSupportRequested, which says so.
                if (listener != null && y >= 280f) listener.onSupportRequested();
                else if (listener != null) listener.onToast(y < 220f ? "用户协议尚未配置" : "隐私政策尚未配置");
                return true;
            }
        }
        return true;
    }
}
