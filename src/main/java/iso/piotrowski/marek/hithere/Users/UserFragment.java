/*
 * Lets the user edit a SbUser's nick and profile picture, then hands the result to a
 * UserProfileListener. The SbUser has to be set through setSbUser before onActivityCreated for the
 * form to be filled. onActivityCreated then looks up the views, wires the buttons and shows the
 * user's nick and downloaded picture. A picture comes from the camera or the gallery and goes
 * through a crop activity. The cropped picture is shown, written as a JPEG to the external cache
 * and uploaded, and the URL the upload returns replaces the user's profile URL. Submit copies the
 * nick, hands the user over and leaves by popping the back stack.
 */
package iso.piotrowski.marek.hithere.Users;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import iso.piotrowski.marek.hithere.R;
import iso.piotrowski.marek.hithere.Tools.DownloadImageAsyncTask;
import iso.piotrowski.marek.hithere.Tools.SbUser;
import iso.piotrowski.marek.hithere.Tools.Tools;
import iso.piotrowski.marek.hithere.Tools.UploadCloudinaryAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UserFragment extends Fragment {

    /**
     * Request codes that onActivityResult uses to tell the camera, crop and gallery results apart.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int PIC_CROP = 2;
    private static final int PIC_FROM_GALLERY = 3;

    private ImageView userProfileImg;
    private ImageView addProfileImgGallery;
    private ImageView addProfileImgCamera;

    private Button cancel;
    private Button submit;


    /**
     * User being edited. Submit, savePhoto and the upload read it without a null check, so
     * setSbUser must come before any of them runs.
     */
    private SbUser sbUser;


    private EditText userNick;
    /**
     * Output location of the pending camera or crop activity. dispatchTakePictureIntent sets it,
     * and the camera result reads it back to start the crop. cropPhoto then replaces it with the
     * crop's own output file.
     */
    private Uri photoURI;
    /**
     * Last cropped picture. It stays null until a crop succeeds, and a later failed crop falls
     * back to it.
     */
    private Bitmap profileBitmap = null;
    private UserProfileListener userProfileListener;


    public interface UserProfileListener {
        void onNewUserProfile(SbUser sbUser);
    }

    public void setUserProfileListener(UserProfileListener userProfileListener) {
        this.userProfileListener = userProfileListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up first because both following steps use them.
        bindGui();
        setButtonsListeners();
        setUserData();
    }

    private void bindGui() {
        // Tools is handed the activity before the ID lookups below go through it.
        Tools.setActivity(getActivity());
        userNick = Tools.getEditText(R.id.user_nick);
        userProfileImg = Tools.getImageView(R.id.user_profile_image_user_fragment);
        addProfileImgGallery = Tools.getImageView(R.id.add_profile_image_from_gallery);
        addProfileImgCamera = Tools.getImageView(R.id.add_profile_image_from_camera);
        cancel = Tools.getButton(R.id.user_cancel_action);
        submit = Tools.getButton(R.id.user_submit_action);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    private void setButtonsListeners() {
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves without calling the listener. A picture uploaded earlier on this
                // screen has still already changed sbUser's profile URL.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener, the nick is not copied into sbUser and the screen just closes.
                if (userProfileListener != null) {
                    updateUserProfile();
                    // An empty profile URL, meaning no picture was ever set or uploaded, is
                    // replaced by a fixed default image URL before the listener sees the user.
                    if (sbUser.getProfilUrl().equals(""))
                        sbUser.setProfilUrl("http://res.cloudinary.com/example-account/image/upload/v1479746330/HITHERE/nobody.png");
                    userProfileListener.onNewUserProfile(sbUser);
                }

                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        addProfileImgGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPhotoFromGallery();
            }
        });
        addProfileImgCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchTakePictureIntent();
            }
        });
    }

    private void updateUserProfile() {
        // Only the nick is copied from the form; the picture reaches sbUser through the upload
        // callback.
        sbUser.setNick(userNick.getText().toString());

    }

    private void setUserData() {
        if (sbUser != null) {
            userNick.setText(sbUser.getNick());
            DownloadImageAsyncTask imageAsyncTask = new DownloadImageAsyncTask(new DownloadImageAsyncTask.ImageDownloadListener() {
                @Override
                public void onImageDownloaded(Bitmap bitmap) {
                    // A null bitmap, as from a failed download, leaves the image view as it was.
                    if (bitmap != null) {
                        userProfileImg.setImageBitmap(bitmap);
                    }

                }
            }, getContext());
            imageAsyncTask.execute(sbUser.getProfilUrl());
        }

    }


    /**
     * The bitmap argument itself is not sent. The task gets the cache directory and the base name
     * that savePhoto wrote, so savePhoto must succeed first.
     */
    private void uploadFileToCloudinary(Bitmap bitmap) {

        String fileName = "profile_image_" + sbUser.getUserId();
        // Spaces become underscores, e.g. user ID "a b" gives profile_image_a_b, the same name
        // savePhoto writes.
        fileName = fileName.replace(" ", "_");

        UploadCloudinaryAsyncTask uploadCloudinaryAsyncTask = new UploadCloudinaryAsyncTask(new UploadCloudinaryAsyncTask.UserProfileUrlListener() {
            @Override
            public void onUserProfileUrlChanged(String profileUrl) {
                // A failed upload gives null, and then the previous URL stays.
                if (profileUrl != null) sbUser.setProfilUrl(profileUrl);
            }
        });

        uploadCloudinaryAsyncTask.execute(getPathToTemporary(), fileName);
    }


    public void setSbUser(SbUser sbUser) {
        this.sbUser = sbUser;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera starts only if some activity handles the capture intent and a target file
        // could be made; otherwise the tap does nothing.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile(REQUEST_IMAGE_CAPTURE);
            } catch (IOException e) {
                // Error occurred while creating the File
            }
            if (photoFile != null) {
                // The camera writes the full image to this file, and onActivityResult passes the
                // same photoURI on to the crop.
                photoURI = Uri.fromFile(photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private File createImageFile(int index) throws IOException {
        // createTempFile adds a unique part between prefix and suffix. Index 2 gives a file like
        // JPEG_temp_hithere_2_<unique>.jpg in the external cache, so repeated calls never
        // overwrite each other.
        String timeStamp = "temp_hithere_" + String.valueOf(index);
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(getPathToTemporary());
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    private void cropPhoto(Uri picUri) {
        try {
            // Asks a crop activity for a square 256×256 picture, returned in the result's extras
            // ("return-data") and written to a new cache file. Any failure, including having no
            // crop handler, silently skips cropping.
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(picUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 256);
            cropIntent.putExtra("outputY", 256);
            cropIntent.putExtra("noFaceDetection", true);
            cropIntent.putExtra("scale", true);

            cropIntent.putExtra("return-data", true);
            // From here photoURI points at the crop output, no longer at the camera file.
            photoURI = Uri.fromFile(createImageFile(PIC_CROP));
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            if (cropIntent.resolveActivity(getActivity().getPackageManager()) != null)
                startActivityForResult(cropIntent, PIC_CROP);
        } catch (Exception anfe) {

        }
    }

    private void getPhotoFromGallery() {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser's result carries the picked image's URI in data, which goes straight to the
        // crop.
        startActivityForResult(Intent.createChooser(intent, "Select picture"), PIC_FROM_GALLERY);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            cropPhoto(photoURI);
        }
        // The three checks are independent ifs, so each request code is handled at most once and
        // any other code only reaches super.
        if (requestCode == PIC_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();


                // The bitmap is taken from the "data" extra when the result has extras. Only
                // without extras is it read from the returned URI, which may give null.
                if (extras != null) {
                    profileBitmap = (Bitmap) extras.get("data");
                } else {
                    profileBitmap = loadBitmapFromUri(data.getData());

                }
                userProfileImg.setImageBitmap(profileBitmap);
                // Uploading follows only a successful write, since the upload reads the file from
                // disk rather than the bitmap.
                if (savePhoto(profileBitmap) != null)
                    uploadFileToCloudinary(profileBitmap);

            } else {
                // A failed or cancelled crop brings no new picture: only a picture cropped earlier
                // on this screen is shown, saved and uploaded again.
                if (profileBitmap != null) {
                    userProfileImg.setImageBitmap(profileBitmap);
                    if (savePhoto(profileBitmap) != null)
                        uploadFileToCloudinary(profileBitmap);
                }
                Toast.makeText(getActivity(), "Cropping failed", Toast.LENGTH_SHORT).show();
            }


        }
        if (requestCode == PIC_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
            cropPhoto(data.getData());
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    private String getPathToTemporary() {
        // External cache directory of the activity; camera, crop and profile files all live here.
        return getActivity().getExternalCacheDir().toString();
    }

    private Bitmap loadBitmapFromUri(Uri picUri) {
        Bitmap bitmap = null;
        try {
            // Any failure, e.g. an unreadable URI, yields null.
            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), picUri);
        } catch (Exception e) {

        }
        return bitmap;
    }

    /**
     * Writes a JPEG at quality 100 to <cache>/profile_image_<id>.jpg, overwriting the previous
     * file. Returns null when the write fails, for example for a null bitmap.
     */
    private Uri savePhoto(Bitmap photo) {
        String fileName = "profile_image_" + sbUser.getUserId();
        fileName = fileName.replace(" ", "_");

        Uri picUri = null;
        FileOutputStream fOut = null;
        try {
            File file = new File(getPathToTemporary(), fileName + ".jpg");
            fOut = new FileOutputStream(file);
            photo.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

            // Flush and close come after compress so the file is complete before its URI is
            // returned. An exception skips the URI, and the catch closes the stream.
            fOut.flush();
            fOut.close();
            picUri = Uri.fromFile(file);

        } catch (Exception e) {
            try {
                if (fOut != null) fOut.close();
            } catch (IOException closeError) {
            }
        }

        return picUri;
    }


}
