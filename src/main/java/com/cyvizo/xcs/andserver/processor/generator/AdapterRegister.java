package com.cyvizo.xcs.andserver.processor.generator;

import android.content.Context;

import com.cyvizo.xcs.controller.FileControllerAdapter;
import com.cyvizo.xcs.web.LiveService;
import com.yanzhenjie.andserver.framework.handler.HandlerAdapter;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins the xcs/controller routes (/savefile, /readFile, /test) to a server by group. AndServer's
 * ComponentRegister finds this class through the asset "com.cyvizo.xcs.andserver" and hands it
 * every server the app builds; both LiveServices build theirs in the default group, so only the
 * server of xcs/web/LiveService gets these routes.
 */
public final class AdapterRegister implements OnRegister {
    private Map<String, List<HandlerAdapter>> mMap = new HashMap<String, List<HandlerAdapter>>();

    public AdapterRegister() {
        List<HandlerAdapter> defaultList = new ArrayList<HandlerAdapter>();
        defaultList.add(new FileControllerAdapter());
        mMap.put("default", defaultList);
    }

    @Override
    public void onRegister(Context context, String group, Register register) {
        if (!(context instanceof LiveService)) {
            return;
        }
        List<HandlerAdapter> list = mMap.get(group);
        if (list != null && !list.isEmpty()) {
            for (HandlerAdapter adapter : list) {
                register.addAdapter(adapter);
            }
        }
    }
}
