/*
 * Holds one call-filtering rule: which kind of caller it covers (a FilterType) and five flags for
 * how such a call is handled. The rule can be saved and restored in two ways. One is JSON text,
 * written by toString and read back by fromJson with the same keys, so the two round-trip. The
 * other is an Android Parcel, written by writeToParcel and rebuilt through CREATOR and the
 * protected constructor, which must read fields in the order they were written. getTitleRes and
 * getSubtitleRes map the filter type to string resources for display.
 */
package app.filter;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zenrotro.contactstask.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CallRule implements Parcelable {
    /**
     * Android calls this to rebuild a rule from a Parcel, which goes through the protected Parcel
     * constructor.
     */
    public static final Creator<CallRule> CREATOR = new Creator<CallRule>() {
        @Override
        public CallRule createFromParcel(Parcel in) {
            return new CallRule(in);
        }

        @Override
        public CallRule[] newArray(int size) {
            return new CallRule[size];
        }
    };
    private FilterType filterType;
    private boolean allowCalls;
    private boolean emulateHangup;
    private boolean skipCallLog;
    private boolean silenceCall;
    private boolean skipNotification;

    /**
     * A new rule allows calls and emulates a hang-up, with the other three flags off.
     */
    public CallRule(FilterType filterType) {
        this.filterType = filterType;
        allowCalls = true;
        emulateHangup = true;
        skipCallLog = false;
        silenceCall = false;
        skipNotification = false;

    }

    /**
     * A null or empty string gives the default rule: NOT_CONTACT_LIST, allow and hang-up on, the
     * rest off. If a key is missing or has the wrong type, the JSONException is swallowed. Fields
     * read before the failure keep their parsed values and later ones keep the defaults. For
     * example, JSON with only filter_type "PAY" yields a PAY rule with the default flags.
     */
    public static CallRule fromJson(String json) {
        CallRule callRule = new CallRule();
        if (TextUtils.isEmpty(json)) {
            return callRule;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The stored name must match an enum constant exactly. valueOf throws
            // IllegalArgumentException otherwise, and the catch below does not handle that.
            callRule.filterType = FilterType.valueOf(jsonObject.getString("filter_type"));
            callRule.setAllowCalls(jsonObject.getBoolean("allow_calls"));
            callRule.setEmulateHangup(jsonObject.getBoolean("emulate_hangup"));
            callRule.setSilenceCall(jsonObject.getBoolean("silence_call"));
            callRule.setSkipCallLog(jsonObject.getBoolean("skip_call_log"));
            callRule.setSkipNotification(jsonObject.getBoolean("skip_notification"));
        } catch (JSONException e) {
            // NoOp
        }
        return callRule;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The keys written here are the ones fromJson reads, and the enum's name is what
            // valueOf expects back.
            jsonObject.put("filter_type", filterType.toString());
            jsonObject.put("allow_calls", isAllowCalls());
            jsonObject.put("emulate_hangup", isEmulateHangup());
            jsonObject.put("silence_call", isSilenceCall());
            jsonObject.put("skip_call_log", isSkipCallLog());
            jsonObject.put("skip_notification", isSkipNotification());
        } catch (JSONException e) {
            // NoOp
        }
        return jsonObject.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The five flags go out as single bytes, 1 for true and 0 for false, followed by the
        // serialized enum. The Parcel constructor reads them in this exact order.
        dest.writeByte((byte) (allowCalls ? 1 : 0));
        dest.writeByte((byte) (emulateHangup ? 1 : 0));
        dest.writeByte((byte) (skipCallLog ? 1 : 0));
        dest.writeByte((byte) (silenceCall ? 1 : 0));
        dest.writeByte((byte) (skipNotification ? 1 : 0));
        dest.writeSerializable(filterType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used only by fromJson, so a parsed rule starts from NOT_CONTACT_LIST before any JSON is
     * applied.
     */
    private CallRule() {
        this.filterType = FilterType.NOT_CONTACT_LIST;
        allowCalls = true;
        emulateHangup = true;
        skipCallLog = false;
        silenceCall = false;
        skipNotification = false;
    }

    protected CallRule(Parcel in) {
        allowCalls = in.readByte() != 0;
        emulateHangup = in.readByte() != 0;
        skipCallLog = in.readByte() != 0;
        silenceCall = in.readByte() != 0;
        skipNotification = in.readByte() != 0;
        filterType = (FilterType) in.readSerializable();
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public int getTitleRes() {
        // NOT_CONTACT_LIST has no case of its own and falls to the default branch, as it does in
        // getSubtitleRes.
        switch (filterType) {
            case PAY:
                return R.string.pay_rule;
            case PRIVATE:
                return R.string.private_rule;
            case UNKNOWN:
                return R.string.unknown_rule;
            default:
                return R.string.no_contact_list_rule;
        }
    }

    public int getSubtitleRes() {
        switch (filterType) {
            case PAY:
                return R.string.pay_sub_rule;
            case PRIVATE:
                return R.string.private_sub_rule;
            case UNKNOWN:
                return R.string.unknown_sub_rule;
            default:
                return R.string.no_contact_list_sub_rule;
        }
    }

    public boolean isAllowCalls() {
        return allowCalls;
    }

    public boolean isEmulateHangup() {
        return emulateHangup;
    }

    public boolean isSilenceCall() {
        return silenceCall;
    }

    public boolean isSkipCallLog() {
        return skipCallLog;
    }

    public boolean isSkipNotification() {
        return skipNotification;
    }

    public void setAllowCalls(boolean allowCalls) {
        this.allowCalls = allowCalls;
    }

    public void setEmulateHangup(boolean emulateHangup) {
        this.emulateHangup = emulateHangup;
    }

    public void setSilenceCall(boolean silenceCall) {
        this.silenceCall = silenceCall;
    }

    public void setSkipCallLog(boolean skipCallLog) {
        this.skipCallLog = skipCallLog;
    }

    public void setSkipNotification(boolean skipNotification) {
        this.skipNotification = skipNotification;
    }


    public enum FilterType {
        NOT_CONTACT_LIST,
        PRIVATE,
        PAY,
        UNKNOWN
    }
}
