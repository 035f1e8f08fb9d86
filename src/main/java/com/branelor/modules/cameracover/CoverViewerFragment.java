/*
 * Shows a list of cover paths in a ViewPager, starting at the index given in the arguments, and
 * can share the page on screen. onCreateView reads the paths, the e-mail address and the sharing
 * flag from the arguments, fills the pager with CoverPageFragment pages and sets up Share. share
 * then takes the pager's current item to choose the file.
 */
package com.branelor.modules.cameracover;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.branelor.BaseFragment;
import com.branelor.R;

import java.io.File;
import java.util.ArrayList;

/** The saved covers in a pager, from the tapped one on, with Share where the page allows it. */
public class CoverViewerFragment extends BaseFragment {

    private ArrayList<String> covers;
    private String emailToSend;
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        covers = args.getStringArrayList(CameraCoverFragment.COVERS_ARRAY_IDENTIFIER);
        emailToSend = args.getString("EMAIL_TO_SEND");

        View rootView = inflater.inflate(R.layout.cover_viewer, parent, false);
        viewPager = rootView.findViewById(R.id.cover_viewer_pager);
        // The child fragment manager makes the pages belong to this fragment;
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the page on screen.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return CoverPageFragment.newInstance(covers.get(position));
            }

            @Override
            public int getCount() {
                return covers.size();
            }
        });
        // This has to come after setAdapter: with no adapter, ViewPager ignores setCurrentItem.
        viewPager.setCurrentItem(args.getInt(CameraCoverFragment.COVERS_INITIAL_INDEX_IDENTIFIER));

        View shareButton = rootView.findViewById(R.id.share_button);
        // A missing flag reads as false, so Share stays hidden unless the arguments turn it on.
        if (args.getBoolean("allowSharingAndroid")) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    share();
                }
            });
        } else {
            shareButton.setVisibility(View.GONE);
        }
        return rootView;
    }

    /** Sends the shown cover by e-mail, as a content Uri that the receiving app may read. */
    private void share() {
        File file = new File(covers.get(viewPager.getCurrentItem()));
        // The authority, package name plus .fileprovider, must match the app's declared
        // FileProvider, and the file must lie under a path it exposes, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant the app that receives the Intent could not open the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A recipient is added only for a non-empty address; otherwise the chooser still opens
        // with no recipient.
        if (emailToSend != null && !emailToSend.isEmpty()) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailToSend});
        }
        startActivity(Intent.createChooser(intent, getString(R.string.cameracover_share)));
    }
}
