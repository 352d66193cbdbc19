/*
 * Tests the head photo flow from Unity's editHeadPhoto through permission, album, crop and upload,
 * driving each step with the activity's Robolectric shadow. Two object store servers share one
 * temporary root for the class: one on ObjectStore.PORT serving as S3, and one on a free port used
 * as the OSS endpoint. A test therefore checks an upload by reading heads/player-7.png under that
 * root. request builds Unity's JSON; pickFromAlbum and cropInto answer the permission, album and
 * crop steps; replies are read at Player.OnHeadPhoto by their state.
 */
package com.special.riseofempires.strategygames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.special.riseofempires.strategygames.components.ImageCrop;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import localserver.ObjectStore;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Album → permission → crop → upload, with the object store stand-in as S3 (region us-west-2
 * through stubs/s3-regions.xml, over HTTPS) and as OSS (its endpoint).
 */
public class ImageCropTest extends AppTest {
    /**
     * The bytes the crop step writes; a successful upload must leave exactly these in the store.
     */
    private static final byte[] CROPPED = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4};
    private static File storeRoot;
    private static HttpServer s3;
    private static HttpServer oss;

    @BeforeClass
    public static void startStores() throws Exception {
        storeRoot = Files.createTempDirectory("store").toFile();
        // Both servers write under storeRoot, so bucket heads and file player-7.png land at
        // heads/player-7.png whichever server receives the upload.
        s3 = ObjectStore.start(ObjectStore.PORT, storeRoot, true);
        oss = ObjectStore.start(0, storeRoot, false);
    }

    @AfterClass
    public static void stopStores() {
        s3.stop(0);
        oss.stop(0);
    }

    /**
     * endpoint is a region name for S3 or an address for OSS. Without keys, only the endpoint is
     * sent, and the upload is expected to fail.
     */
    private static String request(String endpoint, boolean withKeys) throws Exception {
        JSONObject ossInfo = new JSONObject().put("endpoint", endpoint);
        if (withKeys) {
            ossInfo.put("bucketName", "heads").put("fileName", "player-7.png").put("AccessKeyId", "AKID")
                    .put("AccessKeySecret", "secret").put("SecurityToken", "token");
        }
        // A fresh directory per call keeps one test's crop output apart from another's.
        File saveTo = new File(Files.createTempDirectory("crop").toFile(), "head.png");
        return new JSONObject().put("method", "OpenAlbum").put("saveURL", saveTo.getPath())
                .put("callbackObjectName", "Player").put("callbackMethodName", "OnHeadPhoto")
                .put("ossInfo", ossInfo).toString();
    }

    /** Grants the permission asked for, then answers the album with a picture; returns the crop request. */
    private ShadowActivity.IntentForResult pickFromAlbum(Object crop, int albumResult) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        shadow.grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, which is PERMISSION_GRANTED, so every permission asked for
        // is reported as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        // A null crop means the flow was started through the activity, which must forward the
        // results itself; otherwise the ImageCrop instance gets them directly.
        if (crop == null) {
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        } else {
            ((ImageCrop) crop).onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        ShadowActivity.IntentForResult album = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        File picked = File.createTempFile("picked", ".jpg");
        // The album answers with a file uri to an empty temporary jpg.
        Intent data = new Intent().setData(Uri.fromFile(picked));
        if (crop == null) {
            shadow.receiveResult(album.intent, albumResult, data);
        } else {
            ((ImageCrop) crop).onActivityResult(album.requestCode, albumResult, data);
        }
        // Returns whatever activity was started after the album, which is the crop request when
        // the album result was OK.
        return shadow.getNextStartedActivityForResult();
    }

    private static void cropInto(ShadowActivity.IntentForResult crop) throws Exception {
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The flow names the crop's output in EXTRA_OUTPUT, and CROPPED is written there in place
        // of the crop activity.
        Uri output = crop.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), CROPPED);
    }

    /** Unity's editHeadPhoto through album, crop and upload. */
    private void cropAndUpload(String request) throws Exception {
        activity.unity2android("editHeadPhoto", request);
        ShadowActivity.IntentForResult crop = pickFromAlbum(null, Activity.RESULT_OK);
        cropInto(crop);
        // Returning OK from the crop starts the upload.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void headPhotoIsUploadedToS3() throws Exception {
        cropAndUpload(request("us-west-2", true));
        // The upload ends in a later message, so await waits for state success. The reply echoes
        // Unity's request as fromUnityParam.
        JSONObject reply = await("Player", "OnHeadPhoto", "success");
        assertEquals("OpenAlbum", reply.getJSONObject("fromUnityParam").getString("method"));
        assertArrayEquals(CROPPED, Files.readAllBytes(new File(storeRoot, "heads/player-7.png").toPath()));
    }

    @Test
    public void cancelledAlbumAnswersUserCancel() throws Exception {
        activity.unity2android("editHeadPhoto", request("us-west-2", true));
        pickFromAlbum(null, Activity.RESULT_CANCELED);
        assertEquals(1, received("Player", "OnHeadPhoto", "userCancel").size());
    }

    @Test
    public void interruptedPermissionRequestFails() throws Exception {
        activity.unity2android("editHeadPhoto", request("us-west-2", true));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // An empty grant result, as when the permission request is interrupted, fails with errType
        // RequestPermissionFail.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[0]);
        assertEquals("RequestPermissionFail", received("Player", "OnHeadPhoto", "failure").get(0).getString("errType"));
    }

    @Test
    public void chooserPickOpensTheAlbumOnceThePermissionIsGranted() throws Exception {
        JSONObject noMethod = new JSONObject(request("us-west-2", true));
        noMethod.remove("method");
        activity.unity2android("editHeadPhoto", noMethod.toString());
        // Without a method, a chooser is shown; item 0 leads to the album once the permission is
        // granted.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pickFromAlbum(null, Activity.RESULT_CANCELED);
        // Cancelling the album after the chooser must not be reported as a failure.
        assertEquals(0, received("Player", "OnHeadPhoto", "failure").size());
    }

    @Test
    public void uploadWithoutKeysFails() throws Exception {
        cropAndUpload(request("us-west-2", false));
        // Without the keys, the upload fails with errType Unknown.
        assertEquals("Unknown", received("Player", "OnHeadPhoto", "failure").get(0).getString("errType"));
    }

    @Test
    public void ossUploadSucceedsAndCancelAnswersUserCancel() throws Exception {
        // Built directly with the OSS server's address as endpoint; its results are passed to it
        // by hand rather than through the activity.
        ImageCrop imageCrop = new ImageCrop(activity, request("http://127.0.0.1:" + oss.getAddress().getPort(), true));
        ShadowActivity.IntentForResult crop = pickFromAlbum(imageCrop, Activity.RESULT_OK);
        cropInto(crop);
        imageCrop.onActivityResult(crop.requestCode, Activity.RESULT_OK, new Intent());

        await("Player", "OnHeadPhoto", "success");
        assertArrayEquals(CROPPED, Files.readAllBytes(new File(storeRoot, "heads/player-7.png").toPath()));

        // A second instance covers the cancel path, where a cancelled album gives exactly one
        // userCancel.
        ImageCrop cancelled = new ImageCrop(activity, request("http://127.0.0.1:" + oss.getAddress().getPort(), true));
        pickFromAlbum(cancelled, Activity.RESULT_CANCELED);
        assertEquals(1, received("Player", "OnHeadPhoto", "userCancel").size());
    }
}
