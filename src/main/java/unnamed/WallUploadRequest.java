/*
 * Volley request that uploads a shared photo and its metadata to the wall as a multipart/form-data
 * POST. getBody takes the tag, user name, comment and language from the share fragment, then
 * copies the image saved as "wall_share.jpg" in the activity's file storage. Each part is wrapped
 * in a boundary fixed when the request is built. The token header is also fixed then. Success goes
 * to the fragment's handleShareResponse, while an error restores the post button and shows an
 * error dialog before Volley's default handling.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.brivorio.auxiliaryActivities.WallShareActivity;
import com.brivorio.fragment.WallShareFragment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class WallUploadRequest extends Request<NetworkResponse> {
    private static final String FILE_FIELD_NAME = "userfile";
    private static final String LANGUAGE_FIELD_NAME = "language";
    private static final int TIMEOUT_MS = 10000;
    private static final String LINE_END = "\r\n";
    private static final String BOUNDARY_PREFIX = "--";
    /**
     * Upper bound on each read from the image file.
     */
    private static final int CHUNK_SIZE = 2048;
    WallShareFragment fragment;
    private final String boundary;
    private final String contentType;
    private final Map<String, String> headers;

    {
        // Timeout of TIMEOUT_MS with zero retries and a backoff multiplier of 1, so a slow upload
        // fails after one 10 s attempt rather than resending the whole file.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(TIMEOUT_MS, 0, 1.0f);
        setRetryPolicy(policy);
    }

    public WallUploadRequest(String url, WallShareFragment fragment) {
        // The fragment is also passed as Volley's error listener, so super.deliverError forwards
        // errors to it.
        super(Method.POST, url, fragment);
        // The timestamp-based boundary is shared by the body and the Content-Type header, and must
        // not occur inside any part's content.
        boundary = "apiclient-" + System.currentTimeMillis();
        contentType = "multipart/form-data;" + "boundary=" + boundary;
        this.fragment = fragment;
        headers = new HashMap<String, String>();
        // The token is read once here and sent unchanged on every attempt.
        headers.put("token", WallApi.getWallToken(fragment.getAppContext()));
    }

    /**
     * Writes the file part's headers with the fixed filename wallImage.jpg, then copies the file
     * in reads of at most CHUNK_SIZE bytes, sized by available(), until a read yields nothing.
     */
    private void writeFilePart(DataOutputStream request)
            throws IOException {
        writeBoundary(request);
        request.writeBytes(
                "Content-Disposition: form-data; name=\"" + FILE_FIELD_NAME
                        + "\"; filename=\"wallImage.jpg\"" + LINE_END);
        request.writeBytes("Content-Type: application/octet-stream" + LINE_END);
        request.writeBytes(LINE_END);

        final FileInputStream fileInputStream;
        final Activity activity = fragment.getActivity();
        fileInputStream = new FileInputStream(activity == null ? null : activity.getFileStreamPath("wall_share.jpg"));
        int bytesAvailable = Math.min(fileInputStream.available(), CHUNK_SIZE);
        byte[] buffer = new byte[bytesAvailable];
        int bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
        while (bytesRead > 0) {
            request.write(buffer, 0, bytesAvailable);
            bytesAvailable = Math.min(fileInputStream.available(), CHUNK_SIZE);
            bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
        }
    }

    /**
     * A plain field without a Content-Type, with its value UTF-8 encoded.
     */
    private void writeFormField(DataOutputStream request, String fieldName, String fieldValue)
            throws IOException {
        writeBoundary(request);
        request.writeBytes(
                "Content-Disposition: form-data; name=\"" + fieldName + "\"" + LINE_END);
        request.writeBytes(LINE_END);
        request.write(fieldValue.getBytes("utf-8"));
    }

    private void writeBoundary(DataOutputStream request) throws IOException {
        // The leading CRLF ends the previous part's data. Before the first part it forms a blank
        // preamble line, which multipart readers ignore.
        request.writeBytes(LINE_END + BOUNDARY_PREFIX + boundary + LINE_END);
    }

    @Override
    public final Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    protected final Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(response,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    final protected void deliverResponse(NetworkResponse response) {
        fragment.handleShareResponse(response);
    }

    @Override
    public final void deliverError(VolleyError error) {
        // Returns the share screen to its pre-post state: progress and check hidden, post button
        // visible so the user can try again.
        final View v = fragment.getView();
        ViewUtils.setVisibility(v, AppResources.Ids.wall_share_progress, View.GONE);
        ViewUtils.setVisibility(v, AppResources.Ids.wall_post_photo_post_button, View.VISIBLE);
        ViewUtils.setVisibility(v, AppResources.Ids.wall_share_check, View.GONE);
        WallShareActivity activity = (WallShareActivity) fragment.getActivity();
        // The dialog is skipped when the fragment has no activity; super still forwards the error
        // to the fragment.
        if (activity != null) {
            activity.showMessage(AppResources.Strings.wall_post_photo_error_title,
                    AppResources.Strings.wall_post_photo_error_message);
        }
        super.deliverError(error);
    }

    /**
     * Parts are written in a fixed order: tag, optional userName and message, language when the
     * data fragment is available, then the file, and finally the closing delimiter. A null user
     * name or comment leaves that part out.
     */
    @Override
    public final byte[] getBody() throws AuthFailureError {
        final ByteArrayOutputStream bos;
        final DataOutputStream dos;
        final String tag;
        bos = new ByteArrayOutputStream();
        dos = new DataOutputStream(bos);
        try {
            tag = fragment.getTagLabel();
            // The tag is always written and is encoded with getBytes, so the fragment must return
            // a non-null label.
            writeFormField(dos, "tag", tag);
            final String text = fragment.saveUserName();
            if (text != null) {
                writeTextPart(dos, "userName", text);
            }
            final String comment = fragment.getFieldText(AppResources.Ids.wall_post_photo_comment);
            if (comment != null) {
                writeTextPart(dos, "message", comment);
            }
            try {
                // A missing data fragment drops only the language part; the upload continues.
                final WallShareActivity activity = (WallShareActivity) fragment.getActivity();
                final String language = activity.getDataFragment().getLookupSource().getLanguageCode();
                writeFormField(dos, LANGUAGE_FIELD_NAME, language);
            } catch (DataFragmentProvider.DataFragmentException ignored) {
            }
            writeFilePart(dos);

            // The closing delimiter is CRLF, "--", the boundary, "--" and CRLF, which ends the
            // multipart body.
            dos.writeBytes(LINE_END + BOUNDARY_PREFIX + boundary + BOUNDARY_PREFIX + LINE_END);
            return bos.toByteArray();
        }
        catch(final IOException ignored) {
            ignored.printStackTrace();
        }
        // Reached only after an IOException. Throwing AuthFailureError makes Volley report the
        // request as failed instead of sending a partial body.
        throw new AuthFailureError();
    }

    /**
     * Unlike writeFormField, this part declares a UTF-8 Content-Type; it is used for free text
     * such as the user name and message.
     */
    private void writeTextPart(DataOutputStream out, String name, String value) throws IOException
    {
        writeBoundary(out);
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END);
        out.writeBytes("Content-Type: */*; charset=utf-8" + LINE_END + LINE_END);
        out.write(value.getBytes("utf-8"));
    }

    /**
     * Returns the header built from the same boundary field the body uses, so the two always
     * agree.
     */
    @Override
    public final String getBodyContentType() {
        return contentType;
    }
}
