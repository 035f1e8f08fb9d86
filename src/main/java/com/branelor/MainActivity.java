/*
 * On first creation, builds the launcher's CameraCoverFragment from the first configured page and
 * adds it over the activity's content view. The page id, its emailToSend value and its covers
 * list, split on '|', go into the fragment's arguments.
 */
package com.branelor;

import android.os.Bundle;

import com.branelor.modules.cameracover.CameraCoverFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** The launcher: shows the configured page's cover list. */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a restore the fragment manager brings the fragment back by itself, so adding here
        // would stack a second one.
        if (savedInstanceState == null) {
            // At least one page, with a covers value, must be configured, or these lines throw.
            Map.Entry<String, PageInfo> page = App.appInfo.getPages().entrySet().iterator().next();
            Map<String, String> parameters = page.getValue().getParameters();
            Bundle args = new Bundle();
            args.putString("PAGE_ID", page.getKey());
            args.putString("EMAIL_TO_SEND", parameters.get("emailToSend"));
            args.putStringArrayList(CameraCoverFragment.EXTRA_CAMERA_COVERS,
                    new ArrayList<>(Arrays.asList(parameters.get("covers").split("\\|"))));
            CameraCoverFragment fragment = new CameraCoverFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
