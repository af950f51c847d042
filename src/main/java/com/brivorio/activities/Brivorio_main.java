/*
 * Hosts the app's main screen: a navigation drawer and one fragment container that shows the
 * dictionary search, camera, gallery OCR, analyser, draw, wall, word-list or purchase screen.
 * Which screen to show is kept as a mode id on a data fragment tagged "dataFrag", which survives
 * activity recreation and is also kept in a static field. onCreate reads preferences into static
 * flags, builds the shared colors, finds or adds the data fragment, then builds the UI or starts
 * loading. onResume calls onPurchaseChanged, which rebuilds the layout and adds the stored screen
 * while fragmentPending is set. Images from the camera or a picker are either checked and copied
 * into a cache file for the gallery screen, or rotated by their EXIF tag and saved as a JPEG for
 * sharing on the wall.
 */
package com.brivorio.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brivorio.auxiliaryActivities.PreferenceActivity;
import com.brivorio.auxiliaryActivities.PrivacyActivity;
import com.brivorio.auxiliaryActivities.WallShareActivity;
import com.brivorio.auxiliaryActivities.BrivorioInfo;
import com.brivorio.gl.DetectionSurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.opencv.android.OpenCVLoader;

import unnamed.AnalyserFragment;
import unnamed.AppResources;
import unnamed.BaseFragment;
import unnamed.CameraFragment;
import unnamed.CameraPreviewPresenter;
import unnamed.CharacterExtractor;
import unnamed.ColorScheme;
import unnamed.CursorDimensions;
import unnamed.DataFragmentProvider;
import unnamed.DrawFragment;
import unnamed.EmailSender;
import unnamed.ExifReader;
import unnamed.FlagUtils;
import unnamed.HighlightColors;
import unnamed.InAppPurchaseFragment;
import unnamed.KeepScreenFragment;
import unnamed.OcrFragment;
import unnamed.DetectionFragment;
import unnamed.OrientationTracker;
import unnamed.PermissionHelper;
import unnamed.SearchFragment;
import unnamed.SpeechPlayer;
import unnamed.ViewNotFoundException;
import unnamed.ViewUtils;
import unnamed.WallApi;
import unnamed.WallFragment;
import unnamed.WordListPickerFragment;
import unnamed.WordlistExportFragment;

/**
 * Abstract base activity; concrete subclasses supply isFeatureUnlocked. The static block runs
 * once, when the class is loaded, so OpenCV's native code is set up before any instance or
 * detection code runs.
 */
public abstract class Brivorio_main extends BrivorioWithFileLoader {
    static {
        // Init OpenCV library
        OpenCVLoader.initDebug();
    }

    /**
     * Set in each onCreate from the pop_up_margin dimension resource; getDimension returns pixels,
     * already scaled for the screen density.
     */
    public static float popUpMargin;
    public static int memorySize;

    /**
     * Rebuilt from resources in every onCreate; static so other classes can read them through the
     * getters without holding an activity.
     */
    protected static ColorScheme colorScheme;
    protected static CursorDimensions cursorDimensions;

    /**
     * Guards writes to instance in onCreate and onDestroy.
     */
    private final static Object instanceLock = new Object();
    private final String cacheFileName = "cachefile";
    /**
     * Set in onCreate to "cachefile" in the app cache directory. loadImageFromUri copies each
     * accepted image here, and showGallery checks that it exists before reopening the gallery
     * screen without a picker.
     */
    private static File cacheFile;

    /**
     * Set at the start of onCreate and cleared in onDestroy only if it still points to the
     * activity being destroyed, so a newer instance created first is not cleared.
     */
    private static Brivorio_main instance;

    /**
     * Returns null until the first onCreate has run.
     */
    public static File getCacheFile() {
        return cacheFile;
    }

    /**
     * True only between onResume and onPause.
     */
    public static boolean resumed2;

    /**
     * onPurchaseChanged acts only while this is true and clears it after adding a screen; onCreate
     * also goes through onPurchaseChanged instead of setupDrawer when it is set.
     */
    public static boolean fragmentPending;

    /**
     * Copied from preferences in getChooserPreferences, default false.
     */
    public static boolean showKeyboard;

    /**
     * Static way to reach the data fragment. It throws instead of returning null, for example
     * after onDestroy has cleared the field and before the next onCreate sets it.
     */
    public static BaseFragment requireDataFragment() throws DataFragmentProvider.DataFragmentException {
        BaseFragment dataFragment = sharedDataFragment;
        if (dataFragment == null) {
            throw new DataFragmentProvider.DataFragmentException();
        }
        return dataFragment;
    }

    public static ColorScheme getColorScheme() {
        return colorScheme;
    }

    public static CursorDimensions getCursorDimensions() {
        return cursorDimensions;
    }

    // shared data between instances of the activity
    private static BaseFragment sharedDataFragment;

    /**
     * Mirrors the window focus; set in onCreate and on every onWindowFocusChanged.
     */
    public static boolean hasFocus;

    public Brivorio_main() {

    }

    /**
     * Finds the fragment by the "dataFrag" tag that onCreate adds it under. Callers catch the
     * exception and fall back, most of them to DICTIONARY mode or to doing nothing.
     */
    @Override
    public BaseFragment getDataFragment() throws DataFragmentProvider.DataFragmentException {
        BaseFragment dataFragment = (BaseFragment) getFragmentManager().findFragmentByTag("dataFrag");
        if (dataFragment == null) {
            throw new DataFragmentProvider.DataFragmentException();
        }
        return dataFragment;
    }

    /**
     * Maps the class of the fragment in the container to a mode id by instanceof checks. Both
     * word-list fragments map to WORDLIST; an empty container or any other class gives NONE. The
     * show methods call this so they do nothing when the requested screen is already up.
     */
    @Override
    protected final int getFragmentType() {
        final Fragment f = getFragmentManager().findFragmentById(AppResources.Ids.fragment_container);
        if (f == null)
            return BaseFragment.ModeId.NONE;
        if (f instanceof CameraFragment) {
            return BaseFragment.ModeId.CAMERA;
        } else if (f instanceof SearchFragment) {
            return BaseFragment.ModeId.DICTIONARY;
        } else if (f instanceof OcrFragment) {
            return BaseFragment.ModeId.GALLERY;
        } else if (f instanceof WordlistExportFragment || f instanceof WordListPickerFragment) {
            return BaseFragment.ModeId.WORDLIST;
        } else if (f instanceof InAppPurchaseFragment) {
            return BaseFragment.ModeId.PURCHASE;
        } else if (f instanceof WallFragment) {
            return BaseFragment.ModeId.WALL;
        } else if (f instanceof AnalyserFragment) {
            return BaseFragment.ModeId.ANALYSER;
        } else if (f instanceof DrawFragment) {
            return BaseFragment.ModeId.DRAW;
        } else {
            return BaseFragment.ModeId.NONE;
        }
    }

    /**
     * Reads the preferences from the superclass and copies them into static fields used by the
     * camera, detection and search code. It runs in onCreate and again when the settings screen
     * returns with request code 7. Defaults: torch off, overlay and live detection on, detection
     * algorithm flag true, keyboard off, and the screen may sleep because "keeps awake" defaults
     * to false.
     */
    @Override
    protected final SharedPreferences getChooserPreferences() {
        SharedPreferences preferences = super.getChooserPreferences();
        CameraFragment.torchOn = preferences.getBoolean(getString(AppResources.Strings.torch_preference), false);
        DetectionSurfaceView.overlayCharacters = preferences.getBoolean(getString(AppResources.Strings.overlay_characters_preference), true);
        CameraFragment.liveDetection = preferences.getBoolean(getString(AppResources.Strings.live_detection_preference), true);
        defaultScreen = preferences.getString(getString(AppResources.Strings.default_screen_preference), getResources().getString(AppResources.Strings.zero));
        screenMaySleep = !preferences.getBoolean(getString(AppResources.Strings.camera_keeps_awake_preference), false);
        CharacterExtractor.defaultDetectionAlgorithm = preferences.getBoolean(getString(AppResources.Strings.detection_algorithm_preference), true);
        showKeyboard = preferences.getBoolean(getString(AppResources.Strings.show_keyboad_preference_key), false);
        return preferences;
    }

    /**
     * Marks only activeButton as selected among the bottom-bar buttons; missing views are skipped
     * and passing null deselects all of them. The StringBuilder lines build text that is never
     * used.
     */
    public void highlightButtons(View activeButton) {
        new StringBuilder("highlightButtons\t")
                .append(activeButton);
        final View dictionary = findViewById(AppResources.Ids.to_dictionary);
        final View analyzer = findViewById(AppResources.Ids.to_analyser);
        final View camera = findViewById(AppResources.Ids.to_camera);
        final View gallery = findViewById(AppResources.Ids.to_gallery);

        new StringBuilder("dictionary\t")
                .append(dictionary);
        new StringBuilder("draw\t")
                .append(analyzer);
        new StringBuilder("camera\t")
                .append(camera);
        new StringBuilder("gallery\t")
                .append(gallery);
        if (dictionary != null) {
            dictionary.setSelected(dictionary == activeButton);
        }
        if (analyzer != null) {
            analyzer.setSelected(analyzer == activeButton);
        }
        if (camera != null) {
            camera.setSelected(camera == activeButton);
        }
        if (gallery != null) {
            gallery.setSelected(gallery == activeButton);
        }
        final View wall = findViewById(AppResources.Ids.to_wall);
        if (wall != null) {
            wall.setSelected(wall == activeButton);
        }
    }

    /**
     * Stores PURCHASE as the mode, closes the drawer and drops the keep-screen-on flag before
     * switching. replace with addToBackStack lets Back pop the purchase screen and return to the
     * previous one, since onBackPressed defers to the back stack when it is not empty.
     */
    @Override
    protected final void openPurchaseFragment() {
        if (getFragmentType() == BaseFragment.ModeId.PURCHASE) {
            return;
        }
        showPurchaseError(BaseFragment.ModeId.PURCHASE);

        closeDrawer();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        InAppPurchaseFragment f = new InAppPurchaseFragment();

        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.replace(AppResources.Ids.fragment_container, f);
        t.addToBackStack(null);
        t.commit();
    }

    /**
     * Locked on the class object so two calls cannot both see fragmentPending as true and add the
     * screen twice. setupDrawer calls setContentView, which creates a new, empty container; the
     * stored screen is then added with add rather than replace. The flag is cleared only after the
     * commit and the superclass call.
     */
    @Override
    protected final void onPurchaseChanged() {
        synchronized (Brivorio_main.class) {
            if (fragmentPending) {
                setupDrawer();

                FragmentTransaction t;
                int mode;
                try {
                    // Without a data fragment the dictionary screen is used.
                    mode = getDataFragment().modeId;
                } catch (DataFragmentProvider.DataFragmentException e) {
                    mode = BaseFragment.ModeId.DICTIONARY;
                }
                switch (mode) {
                    case BaseFragment.ModeId.CAMERA:
                        // If the helper does not give true, the search screen is shown instead; a
                        // later grant of request code 1 reaches onRequestPermissionsResult, which
                        // calls startCamera.
                        if (PermissionHelper.getInstance().requestPermissions(this, new String[]{"android.permission.CAMERA"}, 1)) {
                            CameraFragment cameraFragment = createCameraFragment();
                            t = getFragmentManager().beginTransaction().add(AppResources.Ids.fragment_container, cameraFragment);
                        } else {
                            SearchFragment searchFragment = createSearchFragment();
                            t = getFragmentManager().beginTransaction().add(AppResources.Ids.fragment_container, searchFragment);
                        }
                        break;
                    case BaseFragment.ModeId.WORDLIST:
                        final WordListPickerFragment f = createWordListPickerFragment();
                        t = getFragmentManager().beginTransaction().add(AppResources.Ids.fragment_container, f);
                        break;
                    case BaseFragment.ModeId.GALLERY:
                        final OcrFragment menuFragment = createOcrFragment();
                        t = getFragmentManager().beginTransaction().add(AppResources.Ids.fragment_container, menuFragment);
                        break;
                    case BaseFragment.ModeId.ANALYSER:
                        // Null means the analyser opens with no preset text, unlike
                        // showTextAnalyser.
                        KeepScreenFragment analyserFragment = createAnalyserFragment(null);
                        t = getFragmentManager().beginTransaction().add(AppResources.Ids.fragment_container, analyserFragment);
                        break;
                    case BaseFragment.ModeId.WALL:
                        final WallFragment wallFragment = createWallFragment();
                        t = getFragmentManager().beginTransaction().add(AppResources.Ids.fragment_container, wallFragment);
                        break;
                    case BaseFragment.ModeId.DRAW:
                        t = getFragmentManager().beginTransaction().add(AppResources.Ids.fragment_container, new DrawFragment());
                        break;
                    default:
                        final SearchFragment searchFragment = createSearchFragment();
                        t = getFragmentManager().beginTransaction().add(AppResources.Ids.fragment_container, searchFragment);
                        break;
                }
                t.commit();

                super.onPurchaseChanged();
                fragmentPending = false;
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, then flushes. An IOException ends the copy
     * silently. Both streams are closed in every case, output first, so callers hand over
     * ownership of both.
     */
    private static void copyStream(InputStream is, OutputStream os) {
        try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
        } catch (IOException e) {
            // do nothing if fails
        } finally {
            try {
                os.close();
            } catch (IOException e2) {
                // do nothing if fails
            }
            try {
                is.close();
            } catch (IOException e2) {
                // do nothing if fails
            }
        }
    }

    /**
     * Works in two passes. The first decode sets inJustDecodeBounds, so only the image header is
     * read, to check that the content is an image without loading its pixels. That read uses up
     * the stream, so the URI is opened again for the copy into cacheFile. On success the mode is
     * set to GALLERY and true is returned; each failure shows a message and calls
     * onPermissionDenied, which shows the stored screen again.
     */
    private boolean loadImageFromUri(Uri uri) {
        new StringBuilder("Image URI ").append(uri);
        try {
            InputStream imageStream = getContentResolver().openInputStream(uri);
            if (imageStream == null) {
                showMessage(AppResources.Strings.opening_file_error, AppResources.Strings.opening_file_error_message);
                onPermissionDenied();
                return false;
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // For content that is not a decodable image, BitmapFactory leaves the width and height
            // at -1 or the MIME type null, which the check below rejects.
            BitmapFactory.decodeStream(imageStream, new Rect(), o);
            int height = o.outHeight;
            int width = o.outWidth;
            String type = o.outMimeType;

            new StringBuilder("Image info: ")
                    .append(height)
                    .append("x")
                    .append(width)
                    .append(", ")
                    .append(type);

            imageStream.close();
            imageStream = getContentResolver().openInputStream(uri);

            if (height <= 0 || width <= 0 || type == null || imageStream == null) {
                showMessage(AppResources.Strings.not_an_image_title, AppResources.Strings.not_an_image_message);
                onPermissionDenied();
                return false;
            }

            // copyStream closes both streams, including the reopened one.
            copyStream(imageStream, new FileOutputStream(cacheFile));
            showPurchaseError(BaseFragment.ModeId.GALLERY);

            return true;
        } catch (IOException e) {
            showMessage(AppResources.Strings.opening_file_error, AppResources.Strings.opening_file_error_message);
            onPermissionDenied();
            return false;
        }
    }

    /**
     * Treats the URI path as a local file path, so it only applies to file URIs such as the camera
     * output. A missing file is ignored, and the result of delete is not checked.
     */
    private static void deleteFile(Uri uri) {
        final File tmp = new File(uri.getPath());
        if (tmp.exists()) {
            tmp.delete();
        }
    }

    /**
     * Reads the EXIF Orientation tag and maps the standard values 6, 3 and 8 to clockwise
     * rotations of 90, 180 and 270 degrees; any other value leaves 0. If the EXIF data can't be
     * read or the file doesn't decode, it returns silently and nothing is shared.
     */
    private void loadRotatedImage(final Uri uri) {
        ExifReader reader;
        try {
            reader = new ExifReader(uri.getPath());
        } catch (IOException e) {
            return;
        }
        int degrees = 0;
        final int orientation = reader.getIntAttribute("Orientation");
        if (orientation == 6) {
            degrees = 90;
        } else if (orientation == 3) {
            degrees = 180;
        } else if (orientation == 8) {
            degrees = 270;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());

        if (bitmap == null) {
            return;
        }

        if (degrees == 0) {
            saveWallShareImage(bitmap);
            return;
        }

        // Example: a 4000x3000 photo tagged 6 is rotated 90 degrees into a 3000x4000 bitmap, with
        // filtering on. The source is recycled right away so both full-size bitmaps are not held
        // while the JPEG is written.
        final Matrix rotated = new Matrix();
        rotated.preRotate(degrees);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotated, true);
        bitmap.recycle();

        saveWallShareImage(rotatedBitmap);
    }

    /**
     * Writes the bitmap as a JPEG at quality 70 to the private file wall_share.jpg, replacing any
     * earlier one, then recycles it, so the caller must not use the bitmap afterwards. It then
     * starts WallShareActivity with request code 13, which onActivityResult handles. Any exception
     * is only printed, and in that case the share screen is not opened.
     */
    public final void saveWallShareImage(Bitmap bmp) {
        try {
            FileOutputStream fos = openFileOutput("wall_share.jpg", MODE_PRIVATE);
            bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);

            fos.close();
            bmp.recycle();

            startActivityForResult(new Intent(this, WallShareActivity.class), 13);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setContentView replaces the whole view tree, so every listener must be attached again on
     * each call; that is why both onCreate and onPurchaseChanged call it. Each lookup tolerates a
     * missing view, so layouts without some buttons still work.
     */
    private void setupDrawer() {
        setContentView(AppResources.Layouts.activity_brivorio_main);
        getWindow().setBackgroundDrawableResource(AppResources.Colors.white);

        TextView labelText = (TextView) findViewById(AppResources.Ids.drawer_title);
        if (labelText != null)
            labelText.setText(getString(getApplicationInfo().labelRes));

        // One listener serves both the drawer's contact icon and the feedback entry.
        View.OnClickListener emailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmailSender.send(Brivorio_main.this);
            }
        };

        // set email click listeners
        setButtonClickListener(AppResources.Ids.drawer_contact_icon, emailClickListener);
        setButtonClickListener(AppResources.Ids.feedback, emailClickListener);

        // dictionary settings
        setButtonClickListener(AppResources.Ids.databases_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinished();
            }
        });

        // setup button click listeners
        setButtonClickListener(AppResources.Ids.settings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 7 makes onActivityResult reload the preferences; codes 6 and 12
                // have no case there and go to the superclass.
                startActivityForResult(new Intent(Brivorio_main.this, PreferenceActivity.class), 7);
            }
        });
        setButtonClickListener(AppResources.Ids.info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Brivorio_main.this, BrivorioInfo.class), 6);
            }
        });
        setButtonClickListener(AppResources.Ids.privacy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Brivorio_main.this, PrivacyActivity.class), 12);
            }
        });
        setButtonClickListener(AppResources.Ids.drawer_wordlist_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWordList();
            }
        });
        setButtonClickListener(AppResources.Ids.drawer_purchase_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPurchaseFragment();
            }
        });

        setButtonClickListener(AppResources.Ids.drawer_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();
            }
        });

        setButtonClickListener(AppResources.Ids.drawer_dictionary_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                showDictionary();
            }
        });

        setButtonClickListener(AppResources.Ids.drawer_analyser_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                showAnalyser();
            }
        });

        setButtonClickListener(AppResources.Ids.drawer_draw_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                showDrawScreen();
            }
        });

        setButtonClickListener(AppResources.Ids.drawer_wall_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                showWallScreen();
            }
        });

        setButtonClickListener(AppResources.Ids.drawer_camera_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                startCamera();
            }
        });
        setButtonClickListener(AppResources.Ids.drawer_gallery_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                showGallery();
            }
        });

        setButtonClickListener(AppResources.Ids.drawer_news_list_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                showNewsFragment();
            }
        });

        try {
            // The news entry is hidden on any layout that has it, so its listener above stays
            // attached but cannot be tapped while hidden.
            ViewUtils.findViewOrThrow(this, AppResources.Ids.drawer_news_list_button).setVisibility(View.GONE);
        } catch (ViewNotFoundException e) {
            e.printStackTrace();
        }

        // show it only with android 4.4 and above
        if (Build.VERSION.SDK_INT >= 19) {
            // openInBrowser sends this to BrowserActivity, the only target it uses on API 19 and
            // up.
            setButtonClickListener(AppResources.Ids.drawer_browser_button, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDrawer();
                    openInBrowser(Uri.parse("https://www.google.com"));
                }
            });
        } else {
            try {
                ViewUtils.findViewOrThrow(this, AppResources.Ids.drawer_browser_button).setVisibility(View.GONE);
            } catch (ViewNotFoundException e) {
                // do nothing
            }
        }

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(AppResources.Ids.drawer_layout);
        if (drawerLayout != null) {
            // remove shadow
            drawerLayout.setScrimColor(0xffffff);
            // Marks the drawer entry for the screen being shown when the layout is built.
            updateDrawerHighlights(drawerLayout);
        }

        View drawerButton = findViewById(AppResources.Ids.drawer_button);
        if (drawerButton != null) {
            drawerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDrawer();
                }
            });
        }

        // ignore if not found
        View camera = findViewById(AppResources.Ids.to_camera);
        View toDictionary = findViewById(AppResources.Ids.to_dictionary);
        View toAnalyser = findViewById(AppResources.Ids.to_analyser);
        View toGallery = findViewById(AppResources.Ids.to_gallery);
        View toWall = findViewById(AppResources.Ids.to_wall);

        // The bottom-bar buttons switch screens directly; unlike the drawer entries they do not
        // call closeDrawer first.
        if (toDictionary != null) {
            toDictionary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDictionary();
                }
            });
        }

        if (toAnalyser != null) {
            toAnalyser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAnalyser();
                }
            });
        }

        if (camera != null) {
            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCamera();
                }
            });
        }

        if (toGallery != null) {
            toGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGallery();
                }
            });
        }

        if (toWall != null) {
            toWall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWallScreen();
                }
            });
        }

    }

    /**
     * Selects the drawer entry that matches the current fragment type and clears the others; the
     * wall entry counts both WALL and WALL_POSTS. It runs when the layout is built and each time
     * toggleDrawer opens the drawer.
     */
    private void updateDrawerHighlights(DrawerLayout drawerLayout) {
        int fragment = getFragmentType();
        ViewUtils.setSelected(drawerLayout, AppResources.Ids.drawer_dictionary_button, fragment == BaseFragment.ModeId.DICTIONARY);
        ViewUtils.setSelected(drawerLayout, AppResources.Ids.drawer_analyser_button, fragment == BaseFragment.ModeId.ANALYSER);
        ViewUtils.setSelected(drawerLayout, AppResources.Ids.drawer_camera_button, fragment == BaseFragment.ModeId.CAMERA);
        ViewUtils.setSelected(drawerLayout, AppResources.Ids.drawer_wall_button, fragment == BaseFragment.ModeId.WALL || fragment == BaseFragment.ModeId.WALL_POSTS);
        ViewUtils.setSelected(drawerLayout, AppResources.Ids.drawer_gallery_button, fragment == BaseFragment.ModeId.GALLERY);
        ViewUtils.setSelected(drawerLayout, AppResources.Ids.drawer_wordlist_button, fragment == BaseFragment.ModeId.WORDLIST);
        ViewUtils.setSelected(drawerLayout, AppResources.Ids.drawer_purchase_button, fragment == BaseFragment.ModeId.PURCHASE);
        ViewUtils.setSelected(drawerLayout, AppResources.Ids.drawer_news_list_button, fragment == BaseFragment.ModeId.NEWS_LIST);
    }

    /**
     * Skips ids that have no view in the current layout.
     */
    private void setButtonClickListener(int id, View.OnClickListener listener) {
        try {
            ViewUtils.findViewOrThrow(this, id).setOnClickListener(listener);
        } catch (ViewNotFoundException ignore) {
        }
    }

    /**
     * instance is set before super.onCreate, and the preferences are read before any screen is
     * built, so the static flags are ready when the fragments start. On recreation the fragment
     * manager still holds the tagged data fragment; on a fresh start the application's data
     * fragment is added without a container under "dataFrag" and purchasesLoaded is reset.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        synchronized (instanceLock) {
            instance = this;
        }
        super.onCreate(savedInstanceState);

        getChooserPreferences();

        // set up shared colors
        cursorDimensions = new CursorDimensions(getResources());
        // Eight colors from resources, shared by the detection and cursor drawing through
        // getColorScheme.
        colorScheme = new ColorScheme(getResources().getColor(AppResources.Colors.cursor),
                getResources().getColor(AppResources.Colors.cursorDragging),
                getResources().getColor(AppResources.Colors.box),
                getResources().getColor(AppResources.Colors.currentLine),
                getResources().getColor(AppResources.Colors.currentBox),
                getResources().getColor(AppResources.Colors.focus),
                getResources().getColor(AppResources.Colors.buy),
                getResources().getColor(AppResources.Colors.detection_off));

        HighlightColors.redColor = getResources().getColor(AppResources.Colors.translation_element_kanji);
        HighlightColors.cyanColor = getResources().getColor(AppResources.Colors.blue);

        new StringBuilder("id = ")
                .append(this)
                .append(" memory size = ")
                .append(memorySize);

        CameraPreviewPresenter.setCacheDir(getCacheDir());
        cacheFile = new File(getCacheDir(), cacheFileName);
        // Starts from the current window focus, since onWindowFocusChanged may not fire until
        // focus changes.
        hasFocus = hasWindowFocus();
        // find saved data fragment
        try {
            sharedDataFragment = getDataFragment();
        } catch (DataFragmentProvider.DataFragmentException e) {
            purchasesLoaded = false;
            sharedDataFragment = ((BaseApplication) getApplication()).getDataFragment();
            getFragmentManager().beginTransaction().add(sharedDataFragment, "dataFrag").commit();
        }
        popUpMargin = getResources().getDimension(AppResources.Dimens.pop_up_margin);

        // Reuses the tracker kept on the data fragment when there is one, so recreating the
        // activity does not build a second tracker.
        BrivorioWithOrientation.orientationHelper =
                sharedDataFragment == null || sharedDataFragment.orientationTracker == null ?
                        new OrientationTracker(getApplicationContext()) : sharedDataFragment.orientationTracker;

        // A saved value overrides the reset done above when the data fragment had to be added.
        if (savedInstanceState != null) {
            purchasesLoaded = savedInstanceState.getBoolean("PURCHASES_RETRIEVED", false);
        }
        new StringBuilder("filesLoaded ").append(sharedDataFragment.isFlagSet());
        new StringBuilder("purchasesRetrieved ").append(purchasesLoaded);

        loadPremiumFlag();
        // If the data fragment's flag is set, the UI is built now: through onPurchaseChanged when
        // a screen is pending, otherwise only the drawer layout. Otherwise startLoading is given
        // the data fragment.
        if (sharedDataFragment.isFlagSet()) {
            if (fragmentPending) {
                onPurchaseChanged();
            } else {
                setupDrawer();
            }
        } else {
            startLoading(sharedDataFragment);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back.
        outState.putBoolean("PURCHASES_RETRIEVED", purchasesLoaded);
    }

    /**
     * Without crop the picked URI goes to openUri and on to loadImageFromUri. With crop the
     * content is first copied to wallTmp.jpg in the cache directory, because ExifReader and
     * BitmapFactory.decodeFile need a file path, not a content URI. The crop path returns true
     * even when loadRotatedImage gives up silently.
     */
    @Override
    protected final boolean openIntent(Intent intent, boolean isImageAndCrop) {
        if (!isImageAndCrop) {
            return openUri(intent.getData(), false);
        } else {
            // copy the picked image to a temporary file
            File tmpFile = new File(this.getCacheDir(), "wallTmp.jpg");
            try {
                copyStream(getContentResolver().openInputStream(intent.getData()), new FileOutputStream(tmpFile));
            } catch (FileNotFoundException e) {
                return false;
            }
            loadRotatedImage(Uri.fromFile(tmpFile));
        }
        return true;
    }

    /**
     * Code 1 is the camera request made by startCamera and onPurchaseChanged. An empty result
     * array, as on a cancelled request, or a denial does nothing; a grant calls startCamera again,
     * which then goes on to open the camera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Only the low 16 bits of the request code are compared with 1 and 8, so a code with extra
     * upper bits still matches; whether crop was wanted is read from the full code through
     * FlagUtils. For code 8 the image comes from cameraFileUri instead of the intent. A cancelled
     * or failed pick just shows the stored screen again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if ((requestCode & 0xffff) == 1 || (requestCode & 0xffff) == 8) {
            if (resultCode == RESULT_OK) {
                boolean isImageAndCrop = FlagUtils.isHighBitSet(requestCode);
                Fragment current = getFragmentManager().findFragmentById(AppResources.Ids.fragment_container);
                // Stops the detection screen from restarting its detection and rendering when it
                // resumes behind the loaded image.
                if (current instanceof DetectionFragment) {
                    ((DetectionFragment) current).resumeDetection = false;
                    ((DetectionFragment) current).keepRenderingOnPause = false;
                }
                if ((requestCode & 0xffff) == 8) {
                    Uri uri = Uri.parse(cameraFileUri);
                    boolean result;
                    try {
                        // The camera file is deleted in finally, even if openUri throws; by then
                        // it has been copied into cacheFile or re-encoded into wall_share.jpg.
                        result = openUri(uri, isImageAndCrop);
                    } finally {
                        deleteFile(uri);
                    }
                    // Returns early on failure, where onPermissionDenied has already shown a
                    // screen, and for crop, where WallShareActivity has been started.
                    if (!result || isImageAndCrop) {
                        return;
                    }
                } else {
                    if (!openIntent(intent, isImageAndCrop) || isImageAndCrop) {
                        return;
                    }
                }
                try {
                    // pendingUri is cleared before the screen is shown, so the image just loaded
                    // does not count as still waiting.
                    getDataFragment().pendingUri = null;
                } catch (DataFragmentProvider.DataFragmentException ignore) {
                }
                showCurrentFragment();
            } else {
                showCurrentFragment();
            }
        } else if (requestCode == 7) {
            getChooserPreferences(); // update static fields from the preferences
        } else if (requestCode == 13) {
            // A share result offers a dialog that either goes to the wall screen or just closes.
            if (resultCode == WallShareActivity.sharedResultCode) {
                showChoice(AppResources.Strings.wall_post_photo_ok_title, AppResources.Strings.wall_post_photo_ok_message,
                        createButton(AppResources.Strings.wall_post_photo_go_to_wall, new Runnable() {
                            @Override
                            public void run() {
                                showWallScreen();
                            }
                        }),
                        createButton(AppResources.Strings.ok, new Runnable() {
                            @Override
                            public void run() {
                                // do nothing
                            }
                        })
                );
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Checks run in order: close an open drawer (gravity 3 is Gravity.LEFT, the edge also used by
     * closeDrawer and toggleDrawer), let the search screen hide its input panels, pop the back
     * stack, and only then ask before finishing.
     */
    @Override
    public void onBackPressed() {
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(AppResources.Ids.drawer_layout);
        if (drawerLayout != null && drawerLayout.isDrawerOpen(3)) {
            drawerLayout.closeDrawer(3);
            return;
        }
        final Fragment f = getFragmentManager().findFragmentById(AppResources.Ids.fragment_container);
        // let the search screen consume the back press first
        if (f instanceof SearchFragment && ((SearchFragment) f).hideInputPanels()) {
            return;
        }
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(AppResources.Strings.close_app_title));
        builder.setMessage(getString(AppResources.Strings.close_app_message, getAppLabel()));
        builder.setPositiveButton(AppResources.Strings.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(AppResources.Strings.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        builder.create().show();
    }

    /**
     * After a failed load or denied permission, shows the stored screen again.
     */
    @Override
    protected final void onPermissionDenied() {
        showCurrentFragment();
    }

    /**
     * The server host is fetched again on every resume. onPurchaseChanged then builds the UI if a
     * screen is pending.
     */
    @Override
    public void onResume() {
        super.onResume();
        WallApi.fetchServerHost(getApplicationContext());
        resumed2 = true;
        onPurchaseChanged();
    }

    @Override
    public void onPause() {
        resumed2 = false;
        super.onPause();
    }

    /**
     * Three buttons; each hands this activity to its own task to store, postpone or turn off the
     * rating prompt.
     */
    @Override
    protected final void showRatePopup() {
        showTextWithNeutral(
                getString(AppResources.Strings.rate_popup_title),
                getString(AppResources.Strings.rate_popup_message, getAppLabel()),
                createButton(AppResources.Strings.rate_popup_ok, new Runnable() {
                    @Override
                    public void run() {
                        new RatePopupStoreTask(Brivorio_main.this).run();
                    }
                }),
                createButton(AppResources.Strings.rate_popup_not_now, new Runnable() {
                    @Override
                    public void run() {
                        new RatePopupNoOpTask(Brivorio_main.this).run();
                    }
                }),
                createButton(AppResources.Strings.rate_popup_never, new Runnable() {
                    @Override
                    public void run() {
                        new RatePopupDisableTask(Brivorio_main.this).run();
                    }
                })
        );
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Shut down on every stop, so speech started by any screen ends when the activity is no
        // longer visible.
        SpeechPlayer.shutdown();
    }

    public final void goToWall() {
        showWallScreen();
    }

    /**
     * Shows the analyser with preset text but leaves modeId unchanged, so a later
     * showCurrentFragment rebuilds whatever mode was stored.
     */
    public final void showTextAnalyser(String text) {
        showFragment(createAnalyserFragment(text));
    }

    /**
     * instance is cleared only if it still refers to this activity; sharedDataFragment is always
     * cleared, so requireDataFragment throws until the next onCreate.
     */
    @Override
    public void onDestroy() {
        synchronized (instanceLock) {
            if (instance == this) {
                instance = null;
            }
        }
        sharedDataFragment = null;

        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Brivorio_main.hasFocus = hasFocus;
        // When focus returns while the camera screen is shown, focusing is restarted if its
        // controller exists.
        if (hasFocus) {
            Fragment f = getFragmentManager().findFragmentById(AppResources.Ids.fragment_container);
            if (f != null && f instanceof CameraFragment) {
                CameraFragment cameraFragment = (CameraFragment) (f);
                if (cameraFragment.cameraController != null) {
                    cameraFragment.cameraController.startFocus();
                }
            }
        }
    }

    /**
     * The drawer is closed, then the stored mode is shown. Modes without a case, such as WORDLIST
     * or PURCHASE, show nothing new.
     */
    protected final void showCurrentFragment() {
        closeDrawer();
        int type;
        // Every case builds a new fragment even if one of the same type is showing; the show
        // methods check getFragmentType before calling this.
        try {
            type = getDataFragment().modeId;
        } catch (DataFragmentProvider.DataFragmentException e) {
            type = BaseFragment.ModeId.DICTIONARY;
        }
        switch (type) {
            case BaseFragment.ModeId.CAMERA:
                showFragment(createCameraFragment());
                break;
            case BaseFragment.ModeId.GALLERY:
                showFragment(createOcrFragment());
                break;
            case BaseFragment.ModeId.ANALYSER:
                showFragment(createAnalyserFragment(null));
                break;
            case BaseFragment.ModeId.DICTIONARY:
                showFragment(createSearchFragment());
                break;
            case BaseFragment.ModeId.WALL:
                showFragment(createWallFragment());
                break;
            case BaseFragment.ModeId.DRAW:
                showFragment(new DrawFragment());
                break;
        }
    }

    /**
     * Only records idx as the data fragment's modeId and never changes the screen itself; with no
     * data fragment the call is ignored.
     */
    private void showPurchaseError(int idx) {
        try {
            getDataFragment().modeId = idx;
        } catch (DataFragmentProvider.DataFragmentException ignore) {
        }
    }

    /**
     * Unlike the methods that go through showCurrentFragment, this gives up when there is no data
     * fragment. It uses replace with the back stack, so Back returns to the previous screen.
     */
    protected final void showWordList() {
        closeDrawer();

        if (getFragmentType() == BaseFragment.ModeId.WORDLIST) {
            return;
        }

        try {
            getDataFragment().modeId = BaseFragment.ModeId.WORDLIST;
        } catch (DataFragmentProvider.DataFragmentException e) {
            return;
        }

        final WordListPickerFragment f = createWordListPickerFragment();
        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.replace(AppResources.Ids.fragment_container, f);
        t.addToBackStack(null);
        t.commit();
    }

    /**
     * Records ANALYSER as the mode, then builds it through showCurrentFragment, which also closes
     * the drawer.
     */
    protected final void showAnalyser() {
        if (getFragmentType() == BaseFragment.ModeId.ANALYSER) {
            return;
        }

        showPurchaseError(BaseFragment.ModeId.ANALYSER);
        showCurrentFragment();
    }

    /**
     * Adds the draw screen directly instead of going through showCurrentFragment, so the drawer is
     * not closed here; the drawer entry closes it before calling.
     */
    protected final void showDrawScreen() {
        if (getFragmentType() == BaseFragment.ModeId.DRAW) {
            return;
        }
        showPurchaseError(BaseFragment.ModeId.DRAW);
        showFragment(new DrawFragment());
    }

    /**
     * Tapping while the dictionary is already shown resets the search screen (mode restored, text
     * cleared) instead of creating a new one.
     */
    protected final void showDictionary() {
        if (getFragmentType() == BaseFragment.ModeId.DICTIONARY) {
            final Fragment f = getFragmentManager().findFragmentById(AppResources.Ids.fragment_container);
            if (f != null && f instanceof SearchFragment) {
                final SearchFragment search = (SearchFragment) f;
                search.restoreMode();
                search.clearSearchText();
            }
            return;
        }

        showPurchaseError(BaseFragment.ModeId.DICTIONARY);
        showCurrentFragment();
    }

    /**
     * Does nothing when the layout has no drawer or the drawer is already closed.
     */
    protected final void closeDrawer() {
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(AppResources.Ids.drawer_layout);
        if (drawerLayout == null) {
            return;
        }
        if (drawerLayout.isDrawerOpen(3)) {
            drawerLayout.closeDrawer(3);
        }
    }

    /**
     * Premium users see the picker when the gallery is already shown, no image is pending, or the
     * cache file is gone; otherwise the pending image is shown again without picking. Example:
     * premium, on the dictionary, pendingUri set and cacheFile present, so the mode becomes
     * GALLERY and the gallery screen opens at once. Non-premium users get the trial popup while
     * the trial is unused, and the purchase popup after that.
     */
    protected final void showGallery() {
        BaseFragment fragment;
        try {
            fragment = getDataFragment();
        } catch (DataFragmentProvider.DataFragmentException e) {
            return;
        }
        if (isPremium()) {
            if (getFragmentType() == BaseFragment.ModeId.GALLERY || fragment.pendingUri == null || !cacheFile.exists()) {
                // The orientation helper is enabled before the chooser opens.
                BrivorioWithOrientation.orientationHelper.enable();
                showImageChooser(false);
            } else {
                fragment.modeId = BaseFragment.ModeId.GALLERY;
                showCurrentFragment();
            }
        } else if (isTrialUnused()) {
            showStartTrialPopup();
        } else {
            showInAppPopup();
        }
    }

    protected final void showWallScreen() {
        if (getFragmentType() == BaseFragment.ModeId.WALL) {
            return;
        }
        showPurchaseError(BaseFragment.ModeId.WALL);

        showCurrentFragment();
    }

    /**
     * Gated like showGallery. If permission isn't granted yet, nothing more happens now; a grant
     * comes back through onRequestPermissionsResult, which calls this again.
     */
    protected final void startCamera() {
        if (isPremium()) {
            if (PermissionHelper.getInstance().requestPermissions(this, new String[]{"android.permission.CAMERA"}, 1)) {
                if (getFragmentType() == BaseFragment.ModeId.CAMERA) {
                    return;
                }

                showPurchaseError(BaseFragment.ModeId.CAMERA);
                showCurrentFragment();
            }
        } else if (isTrialUnused()) {
            showStartTrialPopup();
        } else {
            showInAppPopup();
        }
    }

    /**
     * Highlights are refreshed only when opening, so the open drawer matches the current screen.
     */
    protected final void toggleDrawer() {
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(AppResources.Ids.drawer_layout);
        if (drawerLayout == null) {
            return;
        }
        if (drawerLayout.isDrawerOpen(3)) {
            drawerLayout.closeDrawer(3);
        } else {
            drawerLayout.openDrawer(3);
            updateDrawerHighlights(drawerLayout);
        }
    }


    public final void openInBrowser(Uri uri) {
        Intent browserIntent;
        // use internal browser if API level >= 19 and built-in browser otherwise
        if (Build.VERSION.SDK_INT >= 19) {
            browserIntent = new Intent(this, BrowserActivity.class);
        } else {
            browserIntent = new Intent(Intent.ACTION_VIEW);
        }
        browserIntent.setData(uri);
        startActivity(browserIntent);
    }

    /**
     * With crop the image is rotated and handed to the wall share flow, and true is always
     * returned; without crop the result of the image check and copy in loadImageFromUri is
     * returned.
     */
    @Override
    public final boolean openUri(Uri uri, boolean isImageAndCrop) {
        if (isImageAndCrop) {
            loadRotatedImage(uri);
            return true;
        } else {
            return loadImageFromUri(uri);
        }
    }

    public abstract boolean isFeatureUnlocked();
}
