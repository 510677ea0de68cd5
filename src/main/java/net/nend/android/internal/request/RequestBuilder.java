/*
 * Fluent base for an ad request's fields. The self-typed parameter T lets setters return the
 * subclass type for chaining. deviceBuilder and appBuilder are filled in separate chain steps,
 * built and passed back through setDevice and setAppInfo. build then turns the collected fields
 * into an ApiRequest.
 */
package net.nend.android.internal.request;

import android.text.TextUtils;

import net.nend.android.NendAdUserFeature;
import net.nend.android.internal.request.entity.json.params.AppInfo;
import net.nend.android.internal.request.entity.json.params.DeviceInfo;

public abstract class RequestBuilder<T extends RequestBuilder<T>> {

    /**
     * Final and created with the builder, so every step of one request writes into the same two
     * builder instances.
     */
    public final DeviceInfo.Builder deviceBuilder = new DeviceInfo.Builder();
    public final AppInfo.Builder appBuilder = new AppInfo.Builder();

    int platform;
    String name;
    DeviceInfo device;
    AppInfo appInfo;
    String model;
    String sdkName;
    String sdkVersion;
    long timestamp;

    NendAdUserFeature userFeature;

    /**
     * The unchecked cast holds only when a subclass declares itself as T.
     */
    public T setPlatform(int platform) {
        this.platform = platform;
        return (T)this;
    }

    public T setName(String name) {
        this.name = name;
        return (T)this;
    }

    public T setDevice(DeviceInfo device) {
        this.device = device;
        return (T)this;
    }

    public T setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
        return (T)this;
    }

    /**
     * Null or empty values are ignored, so an earlier model is kept.
     */
    public T setModel(String model) {
        if (!TextUtils.isEmpty(model)) {
            this.model = model;
        }
        return (T)this;
    }

    public T setSdkName(String sdkName) {
        this.sdkName = sdkName;
        return (T)this;
    }

    public T setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        return (T)this;
    }

    public T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return (T)this;
    }

    public T setUserFeature(NendAdUserFeature userFeature) {
        this.userFeature = userFeature;
        return (T)this;
    }

    public abstract ApiRequest build();
}
