/*
 * Builds the view for one page of theme details, chosen by the position given to the constructor.
 * Position 0 inflates an info layout and fills its feature image, name, info, description and
 * link. Any higher position shows one preview image, centered in a full-size LinearLayout. The
 * constructor only stores the data in fields, and onCreateView reads them later.
 */
package home.solo.launcher.free.theme.util;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import home.solo.launcher.free.theme.CandyCrushSaga.R;

import java.util.ArrayList;

public class ThemeInfoFragment extends Fragment {

	/**
	 * Chooses the content: 0 selects the info page, and any n greater than 0 shows themePreviews
	 * entry n - 1.
	 */
	private int mPosition;

	private Drawable themeFeature;
	private String themeName;
	private String themeInfo;
	private String themeDescription;
	private String themeDeveloperLink;
	private ArrayList<Drawable> themePreviews;

	public ThemeInfoFragment(int position, Drawable themeFeature, String themeName, String themeInfo, String themeDescription,
			String themeDeveloperLink, ArrayList<Drawable> themePreviews) {
		mPosition = position;
		this.themeFeature = themeFeature;
		this.themeName = themeName;
		this.themeInfo = themeInfo;
		this.themeDescription = themeDescription;
		this.themeDeveloperLink = themeDeveloperLink;
		this.themePreviews = themePreviews;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view;

		if (mPosition == 0) {
			view = LayoutInflater.from(getActivity()).inflate(R.layout.theme_detail_info, null);

			// Each view below is filled and made visible only when its value is non-null; a null
			// value leaves the view as the layout defines it.
			if (themeFeature != null) {
				ImageView feature = (ImageView) view.findViewById(R.id.feature);
				feature.setImageDrawable(themeFeature);
				feature.setVisibility(View.VISIBLE);
			}

			if (themeName != null) {
				TextView name = (TextView) view.findViewById(R.id.name);
				name.setText(themeName);
				name.setVisibility(View.VISIBLE);
			}
			
			if (themeInfo != null) {
				TextView info = (TextView) view.findViewById(R.id.info);
				info.setText(themeInfo);
				info.setVisibility(View.VISIBLE);
			}
			
			if (themeDescription != null) {
				TextView desc = (TextView) view.findViewById(R.id.description);
				desc.setText(themeDescription);
				desc.setVisibility(View.VISIBLE);
			}

			if (themeDeveloperLink != null) {
				TextView link = (TextView) view.findViewById(R.id.link);
				link.setText(themeDeveloperLink);
				link.setVisibility(View.VISIBLE);
			}
		} else {
			LinearLayout layout = new LinearLayout(getActivity());
			view = layout;
			layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			ImageView preview = new ImageView(getActivity());
			// Position 3 reads index 2, so themePreviews must hold at least mPosition entries or
			// get throws IndexOutOfBoundsException.
			preview.setImageDrawable(themePreviews.get(mPosition - 1));
			// The values are raw pixels, 20 on every side, and do not scale with screen density.
			preview.setPadding(20, 20, 20, 20);

			layout.setGravity(Gravity.CENTER);
			layout.addView(preview);
		}

		return view;
	}

}
