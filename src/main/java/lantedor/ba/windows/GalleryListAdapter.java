/*
 * Shows each photo of a project as a row with its label, description and a half-size thumbnail,
 * where every adapter item is a key looked up in the project. Rows are recycled: a newly inflated
 * row takes the layout for the start activity's orientation, and an existing row is refilled in
 * place.
 */
package lantedor.ba.windows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import lantedor.ba.AssManager;
import lantedor.ba.R;
import lantedor.ba.data.Photo;
import lantedor.ba.data.Project;

public class GalleryListAdapter extends ArrayAdapter<String> {
	protected Context context;
	private Project proj;
	private AssManager aManager;

	public GalleryListAdapter(AssManager aManager, Project proj,
			Context context, int textViewResourceId, String[] fileOfWBs) {
		super(context, textViewResourceId, fileOfWBs);

		this.aManager = aManager;
		this.context = context;
		this.proj = proj;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The orientation layout is chosen only when a row is first inflated; recycled rows keep
		// the layout they already have.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(this.context);
			if (aManager.GetStartActivity().isLandscape)
				view = inflater.inflate(R.layout.gallery_row, parent, false);
			else
				view = inflater.inflate(R.layout.p_gallery_row, parent, false);
		}
		
		Object item = getItem(position);
		Photo p = null;

		if (item != null)
		{
			// The row is filled only when the key resolves to a photo in the project.
			p = proj.GetPhoto(item.toString());
			if (p != null) {
				TextView textView = (TextView) view.findViewById(R.id.textView);
				textView.setText(p.Label);

				textView = (TextView) view.findViewById(R.id.textView1);
				textView.setText(p.Description);

				view.setBackgroundResource(R.drawable.cell_shape);
				ImageView imageView = (ImageView) view.findViewById(R.id.image);
				// Cleared first so a recycled row does not show the previous photo when this one's
				// file is missing or cannot be decoded.
				imageView.setImageDrawable(null);

				// Folder and name are joined with no separator, so the folder string must end with
				// one.
				File photoFile = new File(
						aManager.GetStartActivity().GetPhotoFolder() + p.Name + ".jpg");

				if (photoFile.exists()) {
					// decodeFile returns null for images it cannot read; otherwise the full bitmap
					// is scaled by half with filtering, so 800x600 becomes 400x300.
					Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
					// thumbnail at half the original size
					if (bitmap != null)
						imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2, true));
				}
			}
		}

		return view;
	}
}
