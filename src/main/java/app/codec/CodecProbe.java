/*
 * Finds the first MediaCodec encoder for a MIME type and records its name and a preferred input
 * color format in SharedPreferences under separate H.264 and H.263 keys. It also selects the
 * ffmpeg library for the next run when the encoder name contains "mtk" or when the device model is
 * in a fixed list. checkCodecsAsync starts CodecCheckTask off the UI thread. The task reads the
 * stored encoder names into the static h264Available/h263Available flags and runs probeEncoder for
 * "video/avc" and "video/3gpp" only when neither name is stored yet. The value "not_found" is both
 * the stored marker and the read default, so a missing key and a failed probe read the same way.
 */
package app.codec;

import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

/** Probes the device's MediaCodec encoders and stores the results in shared preferences. */
public final class CodecProbe {
    /**
     * Builds a display name and returns false only when that name appears in the local list
     * created below.
     */
    public static boolean isModelAllowed() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // If the model already starts with the manufacturer string, only the model is capitalized;
        // otherwise the capitalized manufacturer, a space and the model are joined, e.g.
        // manufacturer "samsung" with model "SM-G900F" gives "Samsung SM-G900F".
        String combinedModel = model.startsWith(manufacturer) ? capitalize(model)
                : capitalize(manufacturer) + " " + model;

        // This list is local to the method and separate from the static blacklistedModels field,
        // whose entries are bare model strings without a manufacturer prefix.
        List<String> blacklist = new ArrayList<>();

        if (blacklist.contains(combinedModel))
            return false;
        else
            return true;
    }

    /**
     * Uppercases only the first character, so "lge" becomes "Lge"; null or empty input yields "",
     * and a string already starting in uppercase is returned unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Writes results only under keys chosen by whether mime contains "video/avc" or "video/3gpp";
     * any other MIME type gets log output and no stored name or color format.
     */
    public static void probeEncoder(String mime, SharedPreferences sharedPreferences) {
        MediaCodecInfo codecInfo = null;

        int numCodecs = android.media.MediaCodecList.getCodecCount();
        // The loop condition stops the scan at the first match, so the lowest-indexed encoder
        // supporting the type wins, even if later encoders also support it.
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo info = android.media.MediaCodecList.getCodecInfoAt(i);
            // Every codec is logged here, decoders included, before the encoder filter skips them.
            Logger.f("name : " + info.getName() + " isEncoder = " + info.isEncoder());
            if (!info.isEncoder()) {
                continue;
            }
            String[] types = info.getSupportedTypes();
            boolean found = false;
            for (int j = 0; j < types.length && !found; j++) {
                // This is a case-sensitive substring test, so any supported type string that
                // contains mime counts as a match.
                if (types[j].contains(mime)) {
                    found = true;
                }
            }
            if (!found)
                continue;
            codecInfo = info;
        }

        // With no matching encoder, "not_found" goes into the name key that CodecCheckTask reads
        // to set the availability flags, and no color-format key is written.
        if (codecInfo == null) {
            Logger.e("codecInfo null");
            if (mime.contains("video/avc")) {
                sharedPreferences.edit().putString("video_available_mediacodec_h264_encoder_name", "not_found").commit();
                Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME : NOT_FOUND");
            } else if (mime.contains("video/3gpp")) {
                sharedPreferences.edit().putString("video_available_mediacodec_h263_encoder_name", "not_found").commit();
                Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME : NOT_FOUND");
            }
            return;
        }

        // The "mtk" test ignores case; such an encoder gets its name stored and ffmpeg selected
        // for the next run, and the method returns before any color-format key is written.
        if (codecInfo.getName().toLowerCase().contains("mtk")) {
            if (mime.contains("video/avc")) {
                sharedPreferences.edit().putString("video_available_mediacodec_h264_encoder_name", codecInfo.getName()).commit();
                sharedPreferences.edit().putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg").commit();
                Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME :  %s",codecInfo.getName());
                Logger.f("saving sharedpref : VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H264 : VIDEO_CODEC_LIBRARY_FFMPEG");
            } else if (mime.contains("video/3gpp")) {
                sharedPreferences.edit().putString("video_available_mediacodec_h263_encoder_name", codecInfo.getName()).commit();
                sharedPreferences.edit().putString("video_selected_codec_for_next_run_for_h263", "video_codec_library_ffmpeg").commit();
                Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME :  %s",codecInfo.getName());
                Logger.f("saving sharedpref : VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H263 : VIDEO_CODEC_LIBRARY_FFMPEG");
            }

            return;
        }

        // For any other encoder only the name is stored here; the next block then chooses the
        // color format.
        if (mime.contains("video/avc")) {
            sharedPreferences.edit().putString("video_available_mediacodec_h264_encoder_name", codecInfo.getName()).commit();
            Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H264_ENCODER_NAME :  %s",codecInfo.getName());
        } else if (mime.contains("video/3gpp")) {
            sharedPreferences.edit().putString("video_available_mediacodec_h263_encoder_name", codecInfo.getName()).commit();
            Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_H263_ENCODER_NAME :  %s",codecInfo.getName());
        }

        // getCapabilitiesForType and the color-format array access sit inside this try, so any
        // exception they raise falls through to the H.264 configure test in the catch block.
        try {
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);
            // All advertised formats are logged first, before any preference is applied.
            for (int i = 0; i < capabilities.colorFormats.length; i++)
                Logger.f(" %s",capabilities.colorFormats[i]);

            // Five separate passes fix a preference order: SemiPlanar, PackedSemiPlanar, TI
            // PackedSemiPlanar, Planar, then PackedPlanar. The first format in that order wins
            // wherever it sits in the array; a codec listing Planar before SemiPlanar still gets
            // SemiPlanar.
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                if (capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    Logger.f("COLOR_FormatYUV420SemiPlanar found!");
                    if (mime.contains("video/avc")) {
                        // The format is stored as a string, so readers must parse it; every branch
                        // returns right after writing, so later passes never overwrite it.
                        sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", "21").commit();
                        Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420SemiPlanar");
                    } else if (mime.contains("video/3gpp")) {
                        sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h263", "21").commit();
                        Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420SemiPlanar");
                    }
                    return;
                }
            }

            // Second choice; it is reached only when no SemiPlanar entry exists.
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                if (capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {
                    Logger.f("COLOR_FormatYUV420PackedSemiPlanar found!");
                    if (mime.contains("video/avc")) {
                        sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", "39").commit();
                        Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420PackedSemiPlanar");
                    } else if (mime.contains("video/3gpp")) {
                        sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h263", "39").commit();
                        Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420PackedSemiPlanar");
                    }
                    return;
                }
            }

            // Third choice: the TI packed semi-planar constant from CodecCapabilities.
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                if (capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
                    Logger.f("COLOR_TI_FormatYUV420PackedSemiPlanar found!");
                    if (mime.contains("video/avc")) {
                        sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", "2130706688").commit();
                        Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_TI_FormatYUV420PackedSemiPlanar");
                    } else if (mime.contains("video/3gpp")) {
                        sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h263", "2130706688").commit();
                        Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_TI_FormatYUV420PackedSemiPlanar");
                    }
                    return;
                }
            }

            // Fourth choice: planar YUV420.
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                if (capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    Logger.f("COLOR_FormatYUV420SemiPlanar found!");
                    if (mime.contains("video/avc")) {
                        sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", "19").commit();
                        Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420Planar");
                    } else if (mime.contains("video/3gpp")) {
                        sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h263", "19").commit();
                        Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420Planar");
                    }
                    return;
                }
            }

            // Last choice; if this pass also finds nothing, the loop ends without returning and
            // the "not_found" write at the end of the method runs.
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                if (capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar) {
                    Logger.f("COLOR_FormatYUV420PackedPlanar found!");
                    if (mime.contains("video/avc")) {
                        sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", "20").commit();
                        Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420PackedPlanar");
                    } else if (mime.contains("video/3gpp")) {
                        sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h263", "20").commit();
                        Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : COLOR_FormatYUV420PackedPlanar");
                    }
                    return;
                }
            }
        } catch (Exception e) {
            // The fallback creates an encoder for "video/avc" whatever mime was, and configures it
            // at 320x240, 125000 bit/s, 15 fps with a 1-second I-frame interval. It writes only
            // the H.264 color key, even when probing "video/3gpp".
            e.printStackTrace();
            try {
                MediaCodec mediaCodec = MediaCodec.createEncoderByType("video/avc");
                MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", 320, 240);
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 125000);
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
                mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
                try {
                    // configure throws when the encoder rejects the format, which moves control to
                    // the Planar attempt on the same MediaFormat; that attempt overwrites
                    // KEY_COLOR_FORMAT.
                    mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                    mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    // Reached only if configure accepted SemiPlanar, so this value was tested by a
                    // real configure call and not read from the capabilities list.
                    sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", "21").commit();
                    Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420SemiPlanar");
                    return;
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                    Logger.e("Exception while trying to configure mediacodec with COLOR_FormatYUV420SemiPlanar");
                    try {
                        // Second and last configure attempt; if it also throws, control falls
                        // through to the "not_found" write below.
                        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", "19").commit();
                        Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : COLOR_FormatYUV420Planar");
                        return;
                    }
                    catch (Exception exc2)
                    {
                        exc.printStackTrace();
                        Logger.e("Exception while trying to configure mediacodec with COLOR_FormatYUV420Planar");
                    }
                }
            }
            catch (Exception exc1)
            {
                // createEncoderByType or MediaFormat setup failed, so neither color format was
                // tried.
                exc1.printStackTrace();
                Logger.e("Error while creating the testing mediacodec");
            }
        }
        // Reached when none of the five formats was listed or when both fallback configure
        // attempts failed. A previously stored format for this codec is replaced by "not_found".
        if (mime.contains("video/avc")) {
            sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h264", "not_found").commit();
            Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H264 : NOT_FOUND");
        } else if (mime.contains("video/3gpp")) {
            sharedPreferences.edit().putString("video_available_mediacodec_colorformat_for_h263", "not_found").commit();
            Logger.f("saving sharedpref : VIDEO_AVAILABLE_MEDIACODEC_COLORFORMAT_FOR_H263 : NOT_FOUND");
        }
    }

    /**
     * Shared static list filled by CodecCheckTask; entries are appended on every task run and
     * compared against Build.MODEL ignoring case.
     */
    public static ArrayList<String> blacklistedModels = new ArrayList<String>();
    /**
     * Set from the background thread in doInBackground and set again on the main thread in
     * onPostExecute after a probe.
     */
    public static boolean h264Available;
    public static boolean h263Available;
    public static boolean compatFlag;


    /**
     * Uses AsyncTask, so it must be called from the main thread; the "" argument is passed to
     * doInBackground, which never reads it.
     */
    public static void checkCodecsAsync(SharedPreferences sharedPreferences) {
        CodecCheckTask codecCheckTask = new CodecCheckTask(sharedPreferences);
        codecCheckTask.execute("");
    }

    private static final class CodecCheckTask extends AsyncTask<String, Void, String> {
        /**
         * Preferences read and written by every stage of the task.
         */
        SharedPreferences prefs;

        CodecCheckTask(SharedPreferences sharedPreferences) {
            prefs = sharedPreferences;
        }

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final String doInBackground(String[] strArr) {
            // A key never written reads as "not_found", the same as a probe that stored
            // "not_found".
            String videoAvailableH264Encoder = prefs.getString("video_available_mediacodec_h264_encoder_name", "not_found");
            String videoAvailableH263Encoder = prefs.getString("video_available_mediacodec_h263_encoder_name", "not_found");

            // These flags reflect the names stored before this run; they are refreshed in
            // onPostExecute only when a probe ran.
            h264Available = !videoAvailableH264Encoder.equals("not_found");
            h263Available = !videoAvailableH263Encoder.equals("not_found");

            // Entries are full model strings; a match needs the whole Build.MODEL to be equal
            // ignoring case, not a prefix or substring.
            blacklistedModels.add("SM-G900F");
            blacklistedModels.add("SM-N915G");
            blacklistedModels.add("SM-G7102");
            blacklistedModels.add("SGH-T599N");
            blacklistedModels.add("LG-P716");
            blacklistedModels.add("SM-G355H");
            blacklistedModels.add("GT-18262");
            blacklistedModels.add("Symphony C6086");
            blacklistedModels.add("C6086");
            blacklistedModels.add("MediaPad 10 Link+");
            blacklistedModels.add("GT-I9082");

            blacklistedModels.add("SM-G531H");
            blacklistedModels.add("SM-J200H");

            // If either name is already stored from an earlier run, probing is skipped. A device
            // whose earlier probe stored "not_found" for both codecs is probed again on each run.
            if (h264Available || h263Available) {
                Logger.f("Device Model:  %s",Build.MODEL.toUpperCase());
                for (String str : blacklistedModels) {
                    if (str.toUpperCase().equals(Build.MODEL.toUpperCase())) {
                        // A model match selects ffmpeg for H.264 only, and it also overrides an
                        // encoder-based selection; the loop does not break, so repeated entries
                        // rewrite the same value.
                        prefs.edit().putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg").commit();
                    }
                }

                // "Old" tells onPostExecute that nothing was probed, so the flags set above stay
                // as they are.
                return "Old";

            } else {
                // H.264 is probed before H.263; each call commits its keys with commit(), so they
                // are stored before the model check and before onPostExecute runs.
                probeEncoder("video/avc", prefs);
                probeEncoder("video/3gpp", prefs);
                Logger.f("Device Model:  %s",Build.MODEL.toUpperCase());
                for (String str : blacklistedModels) {
                    if (str.toUpperCase().equals(Build.MODEL.toUpperCase())) {
                        prefs.edit().putString("video_selected_codec_for_next_run_for_h264", "video_codec_library_ffmpeg").commit();
                    }
                }
                // "Executed" makes onPostExecute re-read the encoder names that the probes just
                // wrote.
                return "Executed";
            }
        }

        @Override
        protected final void onProgressUpdate(Void[] voidArr) {
        }

        @Override
        protected final void onPostExecute(String str) {
            // Runs on the main thread and recomputes the flags from the keys written by
            // probeEncoder, with the same "not_found" test used in doInBackground.
            if (str.equals("Executed")) {
                String videoAvailableH264Encoder = prefs.getString("video_available_mediacodec_h264_encoder_name", "not_found");
                String videoAvailableH263Encoder = prefs.getString("video_available_mediacodec_h263_encoder_name", "not_found");

                h264Available = !videoAvailableH264Encoder.equals("not_found");
                h263Available = !videoAvailableH263Encoder.equals("not_found");
            }
        }
    }
}
