/*
 * Shows one of two forms, checks what the user typed and posts it with postCall. onCreate picks
 * the form, and the submit button runs createMeetup or createQuestion. Each of these builds a
 * parameter map and hands it to send. Send sets sending, so further taps do nothing until a
 * failure clears it. For a meetup with a chosen image, the id in the server's answer is used to
 * upload the picture on a worker thread before the screen closes. The question form fills its
 * category spinner from a server call when it opens.
 */
package com.ralrevan.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.ralrevan.R;
import com.ralrevan.RalreVan;
import com.ralrevan.api.ApiCallback;
import com.ralrevan.core.AppUtils;
import com.ralrevan.core.UploadHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates a meetup or a question, as the extra "entity_type_tag" ("meetup" or "question") says.
 * A meetup may get a picture, uploaded once the meetup exists.
 */
public class CreateEntity extends AppCompatActivity {

    Activity activity;
    Context context;
    RalreVan app;

    /**
     * Stays empty unless the extra is given; any value other than the two known ones closes the
     * screen in onCreate.
     */
    String entityType = "";
    /**
     * True from the moment a create call is sent. It returns to false only when the call fails,
     * because success closes the screen.
     */
    boolean sending = false;

    // Meetup
    EditText meetupName;
    EditText meetupDate;
    EditText meetupTime;
    EditText meetupLocation;
    EditText meetupAbout;
    CheckBox meetupMap;
    TextView meetupPicture;
    ImageChooserManager imageChooser;
    /**
     * Empty means no picture was chosen; set from the image chooser's callback.
     */
    String picturePath = "";

    // Question
    EditText questionTitle;
    EditText questionText;
    Spinner questionCategory;
    CheckBox questionAnonymous;
    EditText questionOptions;
    CheckBox questionMultiple;
    /**
     * Filled in step with categoryNames, so a name's spinner position is also the index of its id
     * here.
     */
    ArrayList<String> categoryIds = new ArrayList<String>();
    ArrayList<String> categoryNames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_create_entity);

        activity = this;
        context = this;
        app = (RalreVan) context.getApplicationContext();

        Bundle extras = getIntent().getExtras();
        // The null check keeps entityType from becoming null, which would make the switch below
        // throw.
        if (extras != null && extras.getString("entity_type_tag") != null) {
            entityType = extras.getString("entity_type_tag");
        }

        switch (entityType) {
            case "meetup":
                setTitle("New meetup");
                initMeetupViews();
                break;
            case "question":
                setTitle("New question");
                initQuestionViews();
                break;
            // Returning here also skips setting the submit listener.
            default:
                finish();
                return;
        }

        findViewById(R.id.btn_create_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignoring taps while sending stops a second tap from posting the same entity
                // twice while the first call is in flight.
                if (!sending) {
                    if (entityType.equals("meetup")) {
                        createMeetup();
                    } else {
                        createQuestion();
                    }
                }
            }
        });
    }

    private void initMeetupViews() {
        findViewById(R.id.ll_create_meetup).setVisibility(View.VISIBLE);
        meetupName = (EditText) findViewById(R.id.et_create_meetup_name);
        meetupDate = (EditText) findViewById(R.id.et_create_meetup_date);
        meetupTime = (EditText) findViewById(R.id.et_create_meetup_time);
        meetupLocation = (EditText) findViewById(R.id.et_create_meetup_location);
        meetupAbout = (EditText) findViewById(R.id.et_create_meetup_about);
        meetupMap = (CheckBox) findViewById(R.id.cb_create_meetup_map);
        meetupPicture = (TextView) findViewById(R.id.tv_create_meetup_picture);

        // 291 is the request code that onActivityResult matches before handing a result to this
        // chooser.
        imageChooser = new ImageChooserManager(activity, 291);
        imageChooser.setImageChooserListener(new ImageChooserListener() {
            @Override
            public void onImageChosen(final ChosenImage chosenImage) {
                // The chosen path and its label are set on the UI thread, whichever thread the
                // chooser reports from.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        picturePath = chosenImage.getFilePathOriginal();
                        // Shows only the file name: "/storage/pics/a.jpg" gives "a.jpg". A path
                        // without "/" is shown whole, since lastIndexOf returns -1 and
                        // substring(0) keeps everything.
                        meetupPicture.setText(picturePath.substring(picturePath.lastIndexOf("/") + 1));
                    }
                });
            }

            @Override
            public void onError(final String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showToast(context, "There was a problem with the selected image, please try again");
                    }
                });
            }
        });

        findViewById(R.id.btn_create_meetup_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If choose throws, the error is only logged and the form stays as it was.
                try {
                    imageChooser.choose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initQuestionViews() {
        findViewById(R.id.ll_create_question).setVisibility(View.VISIBLE);
        questionTitle = (EditText) findViewById(R.id.et_create_question_title);
        questionText = (EditText) findViewById(R.id.et_create_question_text);
        questionCategory = (Spinner) findViewById(R.id.sp_create_question_category);
        questionAnonymous = (CheckBox) findViewById(R.id.cb_create_question_anonymous);
        questionOptions = (EditText) findViewById(R.id.et_create_question_options);
        questionMultiple = (CheckBox) findViewById(R.id.cb_create_question_multiple);

        // The adapter is built on categoryNames itself, so names added later appear once
        // notifyDataSetChanged is called.
        questionCategory.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, categoryNames));

        app.getServerApi().getTopicCategories(activity, new ApiCallback() {
            @Override
            public void onResponse(String url, JSONObject response, String error) {
                super.onResponse(url, response, error);
                try {
                    // Each entry of "data" gives an id and a display name. A missing key or a null
                    // response ends in the toast, and any entries read before that stay in the
                    // lists.
                    JSONArray categories = response.getJSONArray("data");
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject category = categories.getJSONObject(i);
                        categoryIds.add(category.getString("id"));
                        categoryNames.add(category.getString("category"));
                    }
                    ((ArrayAdapter) questionCategory.getAdapter()).notifyDataSetChanged();
                } catch (Exception e) {
                    AppUtils.showToast(context, "There was a problem getting the categories, please try again", Toast.LENGTH_LONG);
                }
            }
        });
    }

    private void createMeetup() {
        String name = meetupName.getText().toString().trim();
        // Joins the date and time fields with one space, giving the form that the pattern below
        // parses.
        String datetime = meetupDate.getText().toString().trim() + " " + meetupTime.getText().toString().trim();
        String location = meetupLocation.getText().toString().trim();
        String about = meetupAbout.getText().toString().trim();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // Non-lenient parsing rejects out-of-range fields such as month 13 or minute 60 instead of
        // rolling them over into the next unit.
        format.setLenient(false);
        boolean validDate = true;
        try {
            format.parse(datetime);
        } catch (Exception e) {
            validDate = false;
        }

        // The checks run in this order, and only the first one that fails is shown.
        if (name.isEmpty()) {
            AppUtils.showToast(context, "Please enter a name for the meetup", Toast.LENGTH_LONG);
        } else if (!validDate) {
            AppUtils.showToast(context, "Please enter the date (YYYY-MM-DD) and time (HH:MM) of the meetup", Toast.LENGTH_LONG);
        } else if (location.isEmpty()) {
            AppUtils.showToast(context, "Please enter where the meetup is", Toast.LENGTH_LONG);
        } else if (about.isEmpty()) {
            AppUtils.showToast(context, "Please say what the meetup is about", Toast.LENGTH_LONG);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("name", name);
            params.put("datetime", datetime);
            params.put("location", location);
            params.put("about", about);
            // The map checkbox is sent as "1" when checked and "0" otherwise.
            params.put("type", meetupMap.isChecked() ? "1" : "0");
            params.put("lat", "");
            params.put("long", "");
            send("createMeetup", params, "There was a problem creating the meetup, please try again");
        }
    }

    private void createQuestion() {
        String title = questionTitle.getText().toString().trim();
        String text = questionText.getText().toString().trim();
        // Gives -1 when nothing is selected, for example before the categories have loaded. The
        // range check below turns that case into a prompt.
        int category = questionCategory.getSelectedItemPosition();

        // Each non-empty line is one poll option; none makes a question without a poll
        JSONArray options = new JSONArray();
        // The text "Yes\n\n No " gives ["Yes","No"]: blank lines are dropped and each option is
        // trimmed.
        for (String option : questionOptions.getText().toString().split("\n")) {
            if (!option.trim().isEmpty()) {
                options.put(option.trim());
            }
        }

        if (title.isEmpty()) {
            AppUtils.showToast(context, "Please enter a title for the question", Toast.LENGTH_LONG);
        } else if (text.isEmpty()) {
            AppUtils.showToast(context, "Please enter your question", Toast.LENGTH_LONG);
        } else if (category < 0 || category >= categoryIds.size()) {
            AppUtils.showToast(context, "Please choose a category", Toast.LENGTH_LONG);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("title", title);
            params.put("topic", text);
            params.put("category", categoryIds.get(category));
            params.put("anonymous", questionAnonymous.isChecked() ? "1" : "0");
            params.put("multiple_selections", questionMultiple.isChecked() ? "1" : "0");
            // Sent as JSON array text, which is "[]" when no options were entered.
            params.put("options", options.toString());
            send("createQuestion", params, "There was a problem posting the question, please try again");
        }
    }

    /**
     * Sends the create call. A new meetup then gets its picture, if one was chosen, on a worker
     * thread; the screen closes when all is done.
     */
    private void send(String call, HashMap<String, String> params, final String errorMessage) {
        // Set before the call goes out, so a tap made while waiting for the answer is ignored.
        sending = true;
        app.getServerApi().postCall(activity, call, params, new ApiCallback() {
            @Override
            public void onResponse(String url, JSONObject response, String error) {
                super.onResponse(url, response, error);
                // The answer's data is the new meetup or question
                String id = null;
                // An error text, a null response or a missing data.id all leave id null, which
                // counts as a failure below.
                if (!AppUtils.isNotEmpty(error)) {
                    try {
                        id = response.getJSONObject("data").getString("id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                final String entityId = id;
                // Only the failure path clears sending, so the user can retry with the form still
                // filled in.
                if (entityId == null) {
                    sending = false;
                    AppUtils.showToast(context, errorMessage, Toast.LENGTH_LONG);
                } else if (entityType.equals("meetup") && AppUtils.isNotEmpty(picturePath)) {
                    // The upload runs off the UI thread. The meetup already exists at this point,
                    // so a failed upload still reports it as created, and the screen closes either
                    // way.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final boolean uploaded = new UploadHelper(context).uploadMeetupPicture(entityId, picturePath);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.showToast(context, uploaded ? "Meetup created" : "Meetup created, but its picture could not be uploaded", Toast.LENGTH_LONG);
                                    finish();
                                }
                            });
                        }
                    }).start();
                } else {
                    AppUtils.showToast(context, entityType.equals("meetup") ? "Meetup created" : "Question posted", Toast.LENGTH_LONG);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results for the chooser's request code are handed to it; a cancelled
        // pick leaves picturePath unchanged.
        if (resultCode == RESULT_OK && requestCode == 291 && imageChooser != null) {
            imageChooser.submit(requestCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called with true here and with false in onPause, so each resume is matched by a pause
        // call.
        AppUtils.trackActivity(this, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.trackActivity(this, false);
    }
}
