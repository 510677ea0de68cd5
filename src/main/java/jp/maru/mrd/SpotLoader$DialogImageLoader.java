package jp.maru.mrd;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Downloads the dialog image. GIF responses become multi-frame content, anything else a single
 * bitmap.
 */
class SpotLoader$DialogImageLoader extends HttpAgent<DialogImageContent> {
    SpotContent _contentBeforeWaitingDialogImageResponse;
    SpotLoader$_HandlerWithIndex _handlex;
    String imageURL_;
    int _index;
    Dialog _targetDialog;

    public void startSending() {
        // Without an image URL no request is sent.
        if (imageURL_==null==true) {
            return;
        } else {
            super.startSending();
            return;
        }
    }

    public String getURLString() {
        return imageURL_;
    }

    protected DialogImageContent readContentFromResponse(HttpResponse httpresponse) throws IOException {
        Header headers[] = httpresponse.getHeaders("Content-Type");
        // With no Content-Type header the response yields no image.
        if (headers == null || headers.length == 0) {
            return null;
        }
        String contentType = headers[0].getValue();
        InputStream inputstream = httpresponse.getEntity().getContent();
        // Only the first Content-Type header is checked, by prefix.
        if (contentType.startsWith("image/gif")) {
            return _readStreamAsGifAnim(inputstream);
        } else {
            return _readStreamAsBitmap(inputstream);
        }
    }

    protected DialogImageContent _readStreamAsBitmap(InputStream inputstream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // outHeight and outWidth are output fields that decodeStream overwrites. They do not limit
        // the decoded size.
        options.outHeight = 600;
        options.outWidth = 500;
        // Padding rectangle, filled in by decodeStream.
        Rect rect = new Rect(0, 0, 0, 0);
        InputStream bufferedStream;
        Bitmap bitmap;
        if (inputstream instanceof BufferedInputStream) {
            bufferedStream = inputstream;
        } else {
            bufferedStream = new BufferedInputStream(inputstream, 8192);
        }
        bitmap = BitmapFactory.decodeStream(bufferedStream, rect, options);
        if (bitmap == null) {
            return null;
        } else {
            DialogImageContent dialogImageContent = new DialogImageContent();
            // A still image is one frame with delay 1000, the slot GIF frames fill from getDelay.
            dialogImageContent.addImage(bitmap, 1000);
            return dialogImageContent;
        }
    }

    protected DialogImageContent _readStreamAsGifAnim(InputStream inputstream) {
        GifDecoder gifDecoder = new GifDecoder();
        // Any nonzero status from read counts as failure and yields no image.
        if (gifDecoder.read(inputstream) != 0) {
            return null;
        }
        DialogImageContent dialogImageContent = new DialogImageContent();
        int frameCount = gifDecoder.getFrameCount();
        for (int j = 0; j < frameCount; j++) {
            dialogImageContent.addImage(gifDecoder.getFrame(j), gifDecoder.getDelay(j));
        }

        // The loop count comes from the GIF itself.
        dialogImageContent.setLoopCount(gifDecoder.getLoopCount());
        return dialogImageContent;
    }
}
