/*
 * Looks up a WebConfig for a server group, falling back to the default AppConfig. It then copies
 * the websites and multipart settings that config produces into the Register.
 */
package com.cyvizo.xcs.andserver.processor.generator;

import android.content.Context;

import com.cyvizo.xcs.web.AppConfig;
import com.yanzhenjie.andserver.framework.config.Delegate;
import com.yanzhenjie.andserver.framework.config.Multipart;
import com.yanzhenjie.andserver.framework.config.WebConfig;
import com.yanzhenjie.andserver.framework.website.Website;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ConfigRegister implements OnRegister {
    /**
     * Keyed by group name; only "default" is ever put, and only by the constructor.
     */
    private Map<String, WebConfig> mMap = new HashMap<String, WebConfig>();

    public ConfigRegister() {
        mMap.put("default", new AppConfig());
    }

    @Override
    public void onRegister(Context context, String group, Register register) {
        // Any group other than "default", including null, misses here and uses the default entry.
        WebConfig config = mMap.get(group);
        if (config == null) {
            config = mMap.get("default");
        }
        if (config != null) {
            Delegate delegate = Delegate.newInstance();
            config.onConfig(context, delegate);
            List<Website> websites = delegate.getWebsites();
            // Each website is added as an adapter; a null or empty list adds none.
            if (websites != null && !websites.isEmpty()) {
                for (Website website : websites) {
                    register.addAdapter(website);
                }
            }
            Multipart multipart = delegate.getMultipart();
            // Multipart is set even when the delegate returns null.
            register.setMultipart(multipart);
        }
    }
}
