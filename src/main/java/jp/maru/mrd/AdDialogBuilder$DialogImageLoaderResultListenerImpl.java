package jp.maru.mrd;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

class AdDialogBuilder$DialogImageLoaderResultListenerImpl implements SpotLoader$DialogImageLoaderResultListener {

SpotLoader  controller;
ImageView   contentView;

// hidden once the image is loaded
AdDialogBuilder$CoverInfo   coverInfoForWaitImage;

/**
 * Changes views, so this must be called on the UI thread.
 */
@Override
public void didReceiveResult(DialogImageContent content) {
    // Set the image content and remove the wait cover
    if ((content != null) && ((content.getImageCount() > 0))) {
        // Several images play as an endless loop, with start posted until the view is attached.
        if (content.getImageCount() > 1) {
            final AnimationDrawable anim = AdDialogBuilder._makeAnimationDrawable(content, controller.getActivity());
            contentView.setImageDrawable(anim);

            anim.setOneShot(false);
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    anim.start();
                }
            });
        } else {
            Bitmap image = content.getImageAt(0);
            contentView.setImageBitmap(image);
        }

        // Taps reach the image only from here on.
        contentView.setClickable(true);
        ((ViewGroup) contentView.getParent()).removeView(coverInfoForWaitImage.layout);
    } else {
        coverInfoForWaitImage.activityIndicator.setBackgroundDrawable(null);
    }
}

}
