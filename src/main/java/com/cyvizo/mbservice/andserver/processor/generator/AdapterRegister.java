package com.cyvizo.mbservice.andserver.processor.generator;

import android.content.Context;

import com.cyvizo.mbservice.localservice.server.FileControllerAdapter;
import com.cyvizo.mbservice.localservice.server.LiveService;
import com.yanzhenjie.andserver.framework.handler.HandlerAdapter;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins the mbservice/localservice/server routes (/saveFile, /readFile) to a server by group.
 * AndServer's ComponentRegister finds this class through the asset "com.cyvizo.mbservice.andserver"
 * and hands it every server the app builds; both LiveServices build theirs in the default group, so
 * only the server of mbservice/localservice/server/LiveService gets these routes.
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
