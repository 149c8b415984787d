/*
 * Decodes a Base64 image from a GetImage response and attaches it to a PhotoObject as its Photo.
 * The request only carries the wanted image size; processImage records the target object and
 * request, decodes the bitmap, then _processBitmap saves the photo, links it to the object,
 * mirrors the image id onto the current user when the object is that user's own role record,
 * broadcasts an intent and releases the object held under the request type. Nothing is stored when
 * there is no current user or the image cannot be decoded.
 */
package org.zaldatro.trackccforandroid.web.getrequests;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import org.zaldatro.trackccforandroid.App;
import org.zaldatro.trackccforandroid.objects.Parent;
import org.zaldatro.trackccforandroid.objects.Photo;
import org.zaldatro.trackccforandroid.objects.PhotoObject;
import org.zaldatro.trackccforandroid.objects.Self;
import org.zaldatro.trackccforandroid.objects.Teacher;
import org.zaldatro.trackccforandroid.objects.User;
import org.zaldatro.trackccforandroid.web.GetRequest;
import org.zaldatro.trackccforandroid.web.WebService;

public class GetImageRequest extends GetRequest {
    public GetImageRequest(){
        super();
        setRequestType(WebService.RequestType.GetImage);
    }

    /**
     * Size written onto the Photo when the response is processed; processImage reads it back from
     * the request passed to it.
     */
    public Photo.ImageSize mImageSize;
    public Photo.ImageSize getImageSize(){return mImageSize;}
    public void setImageSize(Photo.ImageSize size){mImageSize=size;}

    public class GetImageResponse {
        public int Status;
        public String ImageId;
        public String ImageDate;
        public long UpMs;
        public String ImageB64;
        public String ImageType;
        public String Updated;

        private transient PhotoObject mObject;
        private transient GetRequest mRequest;
        public void processImage(PhotoObject obj, GetRequest request){
            mObject=obj;
            mRequest=request;
            Bitmap original=_decodeImage();
            // The request is cast to GetImageRequest, so passing any other GetRequest subtype
            // throws ClassCastException here.
            _processBitmap(original,((GetImageRequest)request).getImageSize());
        }

        private Bitmap _decodeImage(){
            Bitmap bitmap;
            try{
                byte[] decodedImage= Base64.decode(ImageB64,Base64.DEFAULT);
                bitmap= BitmapFactory.decodeByteArray(decodedImage,0,decodedImage.length);
            }catch (Exception e){
                Log.e("_decodeImage",e.getLocalizedMessage());
                bitmap=null;
            }
            return bitmap;
        }

        private void _processBitmap(Bitmap original,final Photo.ImageSize imageSize){
            final App app=App.getInstance();
            User user=app.getCurrentUser();
            if((user!=null)&&(original!=null)) {
                // ensure photo object
                long old_updated=mObject.getUpdated();

                Photo photo=mObject.ensurePhoto();
                photo.setImageSize(imageSize);

                mObject.setUpdated(old_updated);

                // The server's UpMs becomes the update time of both the photo and the object's
                // image.
                long imageUpMs=UpMs;
                photo.setUpdated(imageUpMs);
                mObject.setImageUpdated(imageUpMs);
                // The photo is saved before its local id is copied onto the object and the object
                // is saved.
                photo._save();

                photo.setBitmap(original);

                mObject.setImageId(photo.getLocalId());
                mObject.setPhoto(photo);
                mObject.save();

                // if this is current user - update it too
                if(((mObject instanceof Teacher)&&(app.getCurrentRole()== User.Role.Teacher)) ||
                        ((mObject instanceof Parent)&&(app.getCurrentRole()== User.Role.Parent)) ||
                        ((mObject instanceof Self)&&(app.getCurrentRole()== User.Role.Student)) ) {

                    // Only the user whose role matches the object's type (teacher, parent, or
                    // student with Self) gets the new image id and update time.
                    user=app.getCurrentUser();
                    user.setImageId(photo.getLocalId());
                    user.setImageUpdated(mObject.getImageUpdated());
                    user.save();
                }

                // send intent
                Intent intent=new Intent(WebService.class.getName());
                intent.putExtra("eventtype",mRequest.getRequestType().toString());
                intent.putExtra("objectid",mObject.getLocalId());
                intent.putExtra("imageid",mObject.getImageId());
                intent.putExtra("imagetype",mObject.getImageType().toString());

                // The broadcast action is the WebService class name; the extras name the request
                // type, object, image id and image type.
                app.sendBroadcast(intent);

                // release object
                app.releaseObject(mRequest.getRequestType().toString());
            }
        }
    }
}
