/*
 * Holds six untyped fields whose meaning depends on which constructor built the instance, and
 * carries unrelated helpers that cast those fields accordingly. The no-argument constructor fills
 * them with drawable id groups for getTintList. The Period constructor sets up a candidate list
 * and map for findCurrent, putIfKnown and refreshCandidates. The MainActivity constructor
 * registers the instance as handler on a method channel, where "pick" and "save" store the pending
 * result and launch a document activity. copyPickedFile and writeBackup copy the document's bytes.
 * While pending is set, further pick and save calls are refused immediately.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import online.ylchat.moonkept.MainActivity;
import online.ylchat.moonkept.R;

public final class BackupHandler implements MethodCallHandler {
    /**
     * Every field is typed Object, so each cast elsewhere only succeeds when the instance came
     * from the constructor that stored that type there.
     */
    public final Object owner;
    public Object queue;
    public Object cache;
    public Object pending;
    public Object current;
    public Object extra;

    public BackupHandler() {
        // getTintList reads only queue, current and extra; a tint lookup reaching those array
        // checks on an instance from another constructor fails with ClassCastException.
        this.owner = new int[]{R.drawable.abc_textfield_search_default_mtrl_alpha, R.drawable.abc_textfield_default_mtrl_alpha, R.drawable.abc_ab_share_pack_mtrl_alpha};
        this.queue = new int[]{R.drawable.abc_ic_commit_search_api_mtrl_alpha, R.drawable.abc_seekbar_tick_mark_material, R.drawable.abc_ic_menu_share_mtrl_alpha, R.drawable.abc_ic_menu_copy_mtrl_am_alpha, R.drawable.abc_ic_menu_cut_mtrl_alpha, R.drawable.abc_ic_menu_selectall_mtrl_alpha, R.drawable.abc_ic_menu_paste_mtrl_am_alpha};
        this.cache = new int[]{R.drawable.abc_textfield_activated_mtrl_alpha, R.drawable.abc_textfield_search_activated_mtrl_alpha, R.drawable.abc_cab_background_top_mtrl_alpha, R.drawable.abc_text_cursor_material, R.drawable.abc_text_select_handle_left_mtrl_dark, R.drawable.abc_text_select_handle_middle_mtrl_dark, R.drawable.abc_text_select_handle_right_mtrl_dark, R.drawable.abc_text_select_handle_left_mtrl_light, R.drawable.abc_text_select_handle_middle_mtrl_light, R.drawable.abc_text_select_handle_right_mtrl_light};
        this.pending = new int[] { R.drawable.abc_popup_background_mtrl_mult, R.drawable.abc_cab_background_internal_bg, R.drawable.abc_menu_hardkey_panel_mtrl_mult };
        this.current = new int[] { R.drawable.abc_tab_indicator_material, R.drawable.abc_textfield_search_material };
        this.extra = new int[] { R.drawable.abc_btn_check_material, R.drawable.abc_btn_radio_material, R.drawable.abc_btn_check_material_anim, R.drawable.abc_btn_radio_material_anim };
    }

    /**
     * Only stores the arguments in order; nothing is checked or copied.
     */
    public BackupHandler(final PluginContext context, final MediaFormat format, final ResultSink sink, final Surface surface, final MediaCrypto crypto, final MethodCall call) {
        this.owner = context;
        this.queue = format;
        this.cache = sink;
        this.pending = surface;
        this.current = crypto;
        this.extra = call;
    }

    /**
     * Starts with an empty candidate list and an empty map, so refreshCandidates and putIfKnown
     * work before any candidate is added.
     */
    public BackupHandler(final Period period) {
        this.owner = period;
        this.queue = EmptyConstants.LIST;
        this.cache = MapStore.EMPTY;
    }

    public BackupHandler(MainActivity mainActivity, BinaryMessenger messenger) {
        // Calling getClass on a null messenger throws NullPointerException before any field is
        // set.
        messenger.getClass();
        this.owner = mainActivity;
        MethodChannelWrapper channel = new MethodChannelWrapper(messenger, "online.ylchat.moonkept/backup");
        this.queue = channel;
        this.cache = new android.os.Handler(Looper.getMainLooper());
        // The handler is registered only after owner, queue and cache are set, because
        // onMethodCall reads owner and cache.
        channel.setMethodCallHandler(this);
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so checked exceptions pass through undeclared. The
        // RuntimeException return type lets callers write throw rethrow(e), and the method never
        // returns normally.
        throw (T) thrown;
    }

    /**
     * Linear scan that stops at the first equal element; an empty array returns false.
     */
    public static boolean arrayContains(int value, int[] values) {
        for (int item : values) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * ColorStateList uses the first state set that matches, so the catch-all default entry must
     * stay last. Pressed and focused both show the highlight composited over baseColor; with
     * baseColor 0, as for borderless buttons, they show the highlight over transparent.
     */
    public static ColorStateList createButtonColors(Context context, int baseColor) {
        int[] colors = new int[4];
        int highlight = ThemeColors.getColor(context, R.attr.colorControlHighlight);
        colors[0] = ThemeColors.getDisabledColor(context, R.attr.colorButtonNormal);
        int[][] states = new int[4][];
        states[0] = ThemeColors.DISABLED_STATES;
        states[1] = ThemeColors.PRESSED_STATES;
        colors[1] = ColorUtils.compositeColors(highlight, baseColor);
        states[2] = ThemeColors.FOCUSED_STATES;
        colors[2] = ColorUtils.compositeColors(highlight, baseColor);
        states[3] = ThemeColors.DEFAULT_STATES;
        colors[3] = baseColor;
        return new ColorStateList(states, colors);
    }

    /**
     * periodUid is the uid at the current index, or null when the timeline is empty. nextGroup is -1
     * when an ad is playing or the timeline is empty. The first match in objectList wins. The fallback
     * target is tried only when objectList is empty.
     */
    public static Target findCurrent(Player player, ObjectList objectList, Target target, Period period) {
        Timeline timeline = player.getCurrentTimeline();
        int periodIndex = player.getCurrentPeriodIndex();
        Object periodUid = null;
        if (!timeline.isEmpty()) {
            periodUid = timeline.getUidOfPeriod(periodIndex);
        }
        // getPeriod fills the passed period, whose positionInWindowUs is then subtracted so the ad
        // group lookup uses a position relative to the period. The period argument therefore acts
        // as a reusable scratch object.
        int nextGroup = (player.isPlayingAd() || timeline.isEmpty()) ? -1 : timeline.getPeriod(periodIndex, period, false)
                .getAdGroupIndexAfterPositionUs(TimeUtils.convert(player.getContentPosition()) - period.positionInWindowUs);
        for (int i = 0; i < objectList.size(); i++) {
            Target candidate = (Target) objectList.get(i);
            if (matches(candidate, periodUid, player.isPlayingAd(), player.getCurrentAdGroupIndex(), player.getCurrentAdIndexInAdGroup(), nextGroup)) {
                return candidate;
            }
        }
        if (objectList.isEmpty() && target != null && matches(target, periodUid, player.isPlayingAd(), player.getCurrentAdGroupIndex(), player.getCurrentAdIndexInAdGroup(), nextGroup)) {
            return target;
        }
        return null;
    }

    public static void applyTint(Drawable drawable, int color, PorterDuff.Mode mode) {
        // mutate is applied only when allowed, so the filter lands on this drawable's own state
        // instead of state shared with other drawables from the same resource.
        if (DrawableUtils.canSafelyMutateDrawable(drawable)) {
            drawable = drawable.mutate();
        }
        if (mode == null) {
            mode = TintModes.DEFAULT_MODE;
        }
        PorterDuffColorFilter filter;
        // Concurrent applyTint callers enter the filter cache one at a time under the
        // TintModes.class lock.
        synchronized (TintModes.class) {
            filter = ColorFilterCache.obtain(color, mode);
        }
        drawable.setColorFilter(filter);
    }

    /**
     * The uid must equal obj, so a null obj never matches. During an ad, group and index must both
     * equal the playing ones. Otherwise the target's group must be -1 and its next group must
     * match; for example, content playing with nextGroup 2 matches a target with group -1 and
     * nextGroupIndex 2.
     */
    public static boolean matches(Target target, Object obj, boolean isAd, int groupIndex, int indexInGroup, int nextGroupIndex) {
        Object uid = target.uid;
        int group = target.groupIndex;
        if (!uid.equals(obj)) {
            return false;
        }
        return (isAd && group == groupIndex && target.indexInGroup == indexInGroup) || (!isAd && group == -1 && target.nextGroupIndex == nextGroupIndex);
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodResult methodResult) {
        final MainActivity mainActivity = (MainActivity) this.owner;
        String method = methodCall.method;
        int hashCode = method.hashCode();
        // Each branch checks the hash first and then equals, so a different name with a colliding
        // hash still falls through to notImplemented.
        if (hashCode != 3440673) {
            if (hashCode != 3522941) {
                if (hashCode == 1097506319 && method.equals("restart")) {
                    // The caller gets success at once; the RestartTask runs 150 ms later on the
                    // main-looper handler.
                    methodResult.success(null);
                    ((Handler) this.cache).postDelayed(new RestartTask(4, this), 150L);
                    return;
                }
            } else if (method.equals("save")) {
                String path = (String) methodCall.argument("path");
                String name = (String) methodCall.argument("name");
                if (name == null) {
                    name = "moonkept-backup.mkbackup";
                }
                // Replies false without launching anything when no path is given, another request
                // is pending, or the path is not an existing regular file.
                if (path == null || this.pending != null || !new File(path).isFile()) {
                    methodResult.success(Boolean.FALSE);
                    return;
                }
                Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("application/octet-stream");
                intent.putExtra("android.intent.extra.TITLE", name);
                // pending and extra are set before launching, so they are in place whenever the
                // activity result arrives; request code 4202 marks a save.
                this.pending = methodResult;
                this.extra = path;
                try {
                    mainActivity.startActivityForResult(intent, 4202);
                    return;
                } catch (Exception unused) {
                    // Clearing pending on a failed launch keeps later pick and save calls from
                    // being refused forever.
                    this.pending = null;
                    methodResult.success(Boolean.FALSE);
                    return;
                }
            }
        } else if (method.equals("pick")) {
            final String dir = (String) methodCall.argument("dir");
            // Replies null when the directory is missing or a request is already pending.
            if (dir == null || this.pending != null) {
                methodResult.success(null);
                return;
            }
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("*/*");
            this.pending = methodResult;
            // The target directory is kept in current for the copy, and request code 4201 marks a
            // pick.
            this.current = new File(dir);
            try {
                mainActivity.startActivityForResult(intent, 4201);
                return;
            } catch (Exception unused) {
                this.pending = null;
                methodResult.success(null);
                return;
            }
        }
        methodResult.notImplemented();
    }

    /**
     * A null target adds nothing. A target whose uid is in the new timeline uses that timeline;
     * otherwise the timeline stored for it in the previous map is reused, and if none exists it is
     * dropped.
     */
    public final void putIfKnown(ResultBuilder resultBuilder, Target target, Timeline timeline) {
        if (target == null) {
            return;
        }
        if (timeline.getIndexOfPeriod(target.uid) != -1) {
            resultBuilder.put(target, timeline);
            return;
        }
        Timeline timeline2 = (Timeline) ((MapStore)this.cache).get(target);
        if (timeline2 != null) {
            resultBuilder.put(target, timeline2);
        }
    }

    // Copies the picked document into the given directory, rejecting anything above 8 GiB.
    public final String copyPickedFile(Uri uri, File file) {
        try {
            MainActivity mainActivity = (MainActivity) this.owner;
            long size = -1L;
            try {
                // The size lookup is best effort: any failure is logged and size stays -1, which
                // passes the limit check and leaves enforcement to the byte count while copying.
                Cursor query = mainActivity.getContentResolver().query(uri, new String[]{"_size"}, null, null, null);
                if (query != null) {
                    try {
                        if (query.moveToFirst()) {
                            int columnIndex = query.getColumnIndex("_size");
                            if (columnIndex >= 0 && !query.isNull(columnIndex)) {
                                size = query.getLong(columnIndex);
                            }
                        }
                    } catch (Throwable error) {
                        // Closing with the error attached and rethrowing keeps the cursor from
                        // leaking, as try-with-resources would.
                        StreamUtils.closeWithSuppressed(query, error);
                        throw error;
                    }
                    query.close();
                }
            } catch (Throwable error) {
                Exceptions.log(error);
            }
            // 8589934592 bytes is 8 × 1024³, i.e. 8 GiB.
            if (size <= 8589934592L) {
                file.mkdirs();
                File target = new File(file, "picked-" + System.currentTimeMillis() + ".mkbackup");
                InputStream openInputStream;
                try {
                    openInputStream = mainActivity.getContentResolver().openInputStream(uri);
                } catch (Exception unused) {
                    target.delete();
                    return null;
                }
                // A null stream from the resolver returns null without creating the file.
                if (openInputStream == null) {
                    return null;
                }
                try {
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(target);
                        try {
                            // Data is copied in 262144-byte (256 KiB) chunks.
                            byte[] buffer = new byte[262144];
                            long total = 0;
                            while (true) {
                                int read = openInputStream.read(buffer);
                                if (read < 0) {
                                    break;
                                }
                                total += (long) read;
                                // The total is checked before writing, so copying stops on the
                                // chunk that crosses 8 GiB and the partial file is then deleted.
                                if (total > 8589934592L) {
                                    throw new IllegalStateException("too big");
                                }
                                fileOutputStream.write(buffer, 0, read);
                            }
                        } catch (Throwable error) {
                            StreamUtils.closeWithSuppressed(fileOutputStream, error);
                            throw error;
                        }
                        fileOutputStream.close();
                    } catch (Throwable error) {
                        StreamUtils.closeWithSuppressed(openInputStream, error);
                        throw error;
                    }
                    openInputStream.close();
                } catch (Exception unused) {
                    // Any Exception during the copy, including the too-big one, deletes the
                    // partial file and returns null; Errors escape to the outer rethrow.
                    target.delete();
                    return null;
                }
                return target.getAbsolutePath();
            } else {
                return null;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final boolean writeBackup(Uri uri, File file) throws IOException {
        try {
            MainActivity mainActivity = (MainActivity) this.owner;
            // The "w" mode truncates the document; a null stream returns false without reading the
            // source file.
            OutputStream openOutputStream = mainActivity.getContentResolver().openOutputStream(uri, "w");
            if (openOutputStream != null) {
                try {
                    FileInputStream inputStream = new FileInputStream(file);
                    try {
                        // The input is closed before the output, and true is returned only after
                        // both closed without error; failures propagate to the caller.
                        StreamUtils.copySized(inputStream, openOutputStream, 262144);
                    } catch (Throwable error) {
                        StreamUtils.closeWithSuppressed(inputStream, error);
                        throw error;
                    }
                    inputStream.close();
                } catch (Throwable error) {
                    StreamUtils.closeWithSuppressed(openOutputStream, error);
                    throw error;
                }
                openOutputStream.close();
                return true;
            } else {
                return false;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Checks run in order and the first match wins, so single ids are tested before the array
     * groups; unknown ids return null.
     */
    public final ColorStateList getTintList(Context context, int resId) {
        if (resId == R.drawable.abc_edit_text_material) {
            return context.getColorStateList(R.color.abc_tint_edittext);
        } else if (resId == R.drawable.abc_switch_track_mtrl_alpha) {
            return context.getColorStateList(R.color.abc_tint_switch_track);
        } else if (resId == R.drawable.abc_switch_thumb_material) {
            int[][] states;
            int[] colors;
            ColorStateList thumbList = ThemeColors.getColorList(context, R.attr.colorSwitchThumbNormal);
            // If the theme's thumb list is stateful, its disabled and default colors are reused;
            // otherwise they are computed from the attribute. The checked color is always
            // colorControlActivated.
            if (thumbList == null || !thumbList.isStateful()) {
                states = new int[3][];
                colors = new int[3];
                states[0] = ThemeColors.DISABLED_STATES;
                colors[0] = ThemeColors.getDisabledColor(context, R.attr.colorSwitchThumbNormal);
                states[1] = ThemeColors.CHECKED_STATES;
                colors[1] = ThemeColors.getColor(context, R.attr.colorControlActivated);
                states[2] = ThemeColors.DEFAULT_STATES;
                colors[2] = ThemeColors.getColor(context, R.attr.colorSwitchThumbNormal);
            } else {
                states = new int[3][];
                colors = new int[3];
                states[0] = ThemeColors.DISABLED_STATES;
                colors[0] = thumbList.getColorForState(states[0], 0);
                states[1] = ThemeColors.CHECKED_STATES;
                colors[1] = ThemeColors.getColor(context, R.attr.colorControlActivated);
                states[2] = ThemeColors.DEFAULT_STATES;
                colors[2] = thumbList.getDefaultColor();
            }
            return new ColorStateList(states, colors);
        } else if (resId == R.drawable.abc_btn_default_mtrl_shape) {
            return createButtonColors(context, ThemeColors.getColor(context, R.attr.colorButtonNormal));
        } else {
            if (resId == R.drawable.abc_btn_borderless_material) {
                // Base color 0 gives a transparent button whose pressed and focused states show
                // only the highlight.
                return createButtonColors(context, 0);
            }
            if (resId == R.drawable.abc_btn_colored_material) {
                return createButtonColors(context, ThemeColors.getColor(context, R.attr.colorAccent));
            }
            if (resId == R.drawable.abc_spinner_mtrl_am_alpha || resId == R.drawable.abc_spinner_textfield_background_material) {
                return context.getColorStateList(R.color.abc_tint_spinner);
            } else if (arrayContains(resId, (int[]) this.queue)) {
                return ThemeColors.getColorList(context, R.attr.colorControlNormal);
            } else {
                if (arrayContains(resId, (int[]) this.current)) {
                    return context.getColorStateList(R.color.abc_tint_default);
                } else if (arrayContains(resId, (int[]) this.extra)) {
                    return context.getColorStateList(R.color.abc_tint_btn_checkable);
                } else if (resId == R.drawable.abc_seekbar_thumb_material) {
                    return context.getColorStateList(R.color.abc_tint_seek_thumb);
                } else {
                    return null;
                }
            }
        }
    }

    // Rebuilds the map of known entries for the given timeline.
    public final void refreshCandidates(Timeline timeline) {
        // putIfKnown reads this.cache, the previous map, while the new one is built. A target
        // missing from the new timeline thus survives only if the previous map held it.
        ResultBuilder resultBuilder = new ResultBuilder(4, 1);
        // With no list, current, extra and pending are added, each skipped when equal to one
        // already added, so no target is put twice.
        if (((ObjectList)this.queue).isEmpty()) {
            this.putIfKnown(resultBuilder, (Target)this.current, timeline);
            if (!Objects.equals((Target)this.extra, (Target)this.current)) {
                this.putIfKnown(resultBuilder, (Target)this.extra, timeline);
            }
            if (!Objects.equals((Target)this.pending, (Target)this.current) && !Objects.equals((Target)this.pending, (Target)this.extra)) {
                this.putIfKnown(resultBuilder, (Target)this.pending, timeline);
            }
        }
        else {
            for (int i = 0; i < ((ObjectList)this.queue).size(); ++i) {
                this.putIfKnown(resultBuilder, (Target)((ObjectList)this.queue).get(i), timeline);
            }
            // pending is added after the list entries unless the list already contains it.
            if (!((ObjectList)this.queue).contains((Target)this.pending)) {
                this.putIfKnown(resultBuilder, (Target)this.pending, timeline);
            }
        }
        this.cache = resultBuilder.build(true);
    }
}
