/*
 * Shows a list of help and information entries, each a label from the zaldatro_resources array
 * paired with an icon, and opens the entry the user picks. The icon array built in onCreate does
 * two jobs. The adapter draws it and uses it to hide rows by review mode or role, and showResource
 * switches on it to choose between an in-app WebViewActivity, a FeedbackActivity and an external
 * viewer. A row's position is the shared index into the labels, the icons and the resource_titles
 * array, so all three must stay aligned.
 */
package org.zaldatro.trackccforandroid.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.zaldatro.trackccforandroid.ListViewAdapter;
import org.zaldatro.trackccforandroid.R;
import org.zaldatro.trackccforandroid.Utils;
import org.zaldatro.trackccforandroid.web.WebUtils;

@SuppressWarnings("unused")
public class ResourcesActivity extends BaseActivity {

    /**
     * Row labels, one per list position. Their count sets the adapter's row count.
     */
    private String[] resources;
    /**
     * One drawable id per row. It is drawn as the row icon and is also the key showResource
     * switches on, so rows sharing an icon share an action.
     */
    private int[] images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldCreate()) {
            return;
        }
        setContentView(R.layout.activity_resources);

        // images, zaldatro_resources and resource_titles are all indexed by row position. The array
        // needs at least 14 entries in the order the icons below assume, or these assignments
        // throw ArrayIndexOutOfBoundsException. Any extra entries get icon 0, which matches no
        // case in showResource.
        resources = getResources().getStringArray(R.array.zaldatro_resources);

        // Icons.
        images = new int[resources.length];
        // Rows 0 and 1 both carry the video icon. showResource tells them apart by index alone.
        images[0] = R.drawable.icon_resources_video;
        images[1] = R.drawable.icon_resources_video;
        images[2] = R.drawable.icon_resources_faq;
        images[3] = R.drawable.icon_resources_www;
        images[4] = R.drawable.icon_resources_rate;
        images[5] = R.drawable.icon_resources_bug;
        images[6] = R.drawable.icon_resources_feature;
        images[7] = R.drawable.icon_resources_versionhist;
        images[8] = R.drawable.icon_resources_pricing;
        images[9] = R.drawable.icon_resources_contact;
        images[10] = R.drawable.icon_resources_copyright;
        images[11] = R.drawable.icon_resources_privacy;
        images[12] = R.drawable.icon_resources_tos;
        images[13] = R.drawable.icon_resources_companyinfo;

        // Set up the navigation bar.
        setLeftButtonOnClickListener(view -> {
            stopActivity();
            return false;
        });
        mNavBar.hideRightButton(true);
        mNavBar.setTitle(getString(R.string.title_activity_resources));

        ListView list = (ListView) findViewById(R.id.resources);
        list.setAdapter(new ListViewAdapter() {

            @Override
            public int getCount() {
                // Hidden rows are still counted. getView returns an empty placeholder for them
                // instead of shrinking the list.
                return resources.length;
            }

            @Override
            public Object getItem(int position) {
                return resources[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Hide pricing and website in review mode, and the rating item for
                // anyone who is neither teacher nor admin.
                boolean isReviewMode = mApp.isReviewMode();
                // Example: with review mode on, row 8 (pricing) and row 3 (website) become
                // placeholders. Row 4 (rating) is hidden for any account that is neither teacher
                // nor admin, whatever the review mode.
                boolean isGone = isReviewMode && (images[position] == R.drawable.icon_resources_pricing ||
                    images[position] == R.drawable.icon_resources_www);
                boolean isRateOnGooglePlay = !mAccount.isTeacher() &&
                    !mAccount.isAdmin() && images[position] == R.drawable.icon_resources_rate;
                isGone = isGone || isRateOnGooglePlay;
                if (isGone) {
                    // A bare View with no label or icon stands in for the hidden row at this
                    // position.
                    return new View(ResourcesActivity.this);
                }
                LayoutInflater inflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
                // convertView is not reused and a fresh row is inflated on every call. A recycled
                // blank placeholder is therefore never filled in as a real row.
                convertView = inflater.inflate(R.layout.row_list, parent, false);
                convertView.setVisibility(isGone ? View.GONE : View.VISIBLE);
                TextView text = (TextView) convertView.findViewById(R.id.rowview);
                text.setText((String) getItem(position));
                ImageView image = (ImageView) convertView.findViewById(R.id.rowimage);
                image.setImageResource(images[position]);
                return convertView;
            }
        });
        // The clicked position goes straight to showResource as the index into the labels, icons
        // and titles.
        list.setOnItemClickListener((parent, view, position, id) -> showResource(position));
    }

    /**
     * Opens the entry at index. Entries backed by a page or HTML go to WebViewActivity with
     * "Title" plus "URL" or "Html". Feedback entries go to FeedbackActivity with a "Type". The
     * pricing, website, second video and rating entries leave the app through ACTION_VIEW intents.
     */
    private void showResource(int index) {
        // Must stay in the same order as zaldatro_resources, since both are read by the same index.
        String[] resourceTitles = getResources().getStringArray(R.array.resource_titles);

        String url = null;
        String wsDomain = WebUtils.getWsDomain();
        String resourceDomain = WebUtils.getResourceDomain();

        HashMap<String, Object> map = new HashMap<>();
        // Every case gets the title, including the external-intent cases, which never pass the map
        // on.
        map.put("Title", resourceTitles[index]);

        // Interpret selection.
        switch (images[index]) {
            case R.drawable.icon_resources_video:
                // Index 0 plays an embedded video inside WebViewActivity. The other video row
                // opens a channel page in whatever app handles the link.
                if (index == 0) {
                    map.put("URL", "https://www.youtube.com/embed/VIDEO_ID");
                    startActivity(WebViewActivity.class, map, true);
                } else {
                    url = "https://www.youtube.com/channel/CHANNEL_ID/videos";
                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    startActivity(viewIntent);
                }
                break;

            case R.drawable.icon_resources_pricing:
                // Pricing is the only resource-domain page sent outside the app. It carries an
                // extra query parameter.
                url = resourceDomain + "pricinginfo?apphost=1";
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                startActivity(viewIntent);
                break;

            case R.drawable.icon_resources_www:
                // The website entry opens the ws domain root itself, with no path added.
                url = wsDomain;
                viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                startActivity(viewIntent);
                break;

            case R.drawable.icon_resources_faq:
                // The FAQ page name comes from Utils.faqFileName rather than a fixed file name.
                url = resourceDomain + Utils.faqFileName();
                map.put("URL", url);
                startActivity(WebViewActivity.class, map, true);
                break;

            case R.drawable.icon_resources_contact:
                url = resourceDomain + "contactus.htm";
                map.put("URL", url);
                startActivity(WebViewActivity.class, map, true);
                break;

            case R.drawable.icon_resources_versionhist:
                url = resourceDomain + "history.htm";
                map.put("URL", url);
                startActivity(WebViewActivity.class, map, true);
                break;

            case R.drawable.icon_resources_bug:
                // Bug reports and feature requests open the same FeedbackActivity, told apart by
                // the enum value converted to an integer.
                map.put("Type", FeedbackActivity.FeedbackType.BugReport.toInteger());
                startActivity(FeedbackActivity.class, map, true);
                break;

            case R.drawable.icon_resources_feature:
                map.put("Type", FeedbackActivity.FeedbackType.FeatureRequest.toInteger());
                startActivity(FeedbackActivity.class, map, true);
                break;

            case R.drawable.icon_resources_rate:
                // Tries the store app through the market scheme first. If no activity handles it,
                // the ActivityNotFoundException falls back to the store's web page for the same
                // package name.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent("android.intent.action.VIEW", uri);
                // NO_HISTORY keeps the store screen off the back stack. MULTIPLE_TASK together
                // with NEW_DOCUMENT opens it as a separate task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("http://play.google.com/store/apps/details?id=" +
                            getPackageName())));
                }
                break;

            case R.drawable.icon_resources_copyright:
                // The notices are passed as inline HTML under "Html" rather than loaded from an
                // address.
                map.put("Html", copyright);
                startActivity(WebViewActivity.class, map, true);
                break;

            case R.drawable.icon_resources_privacy:
                // Privacy, terms and company pages are read from the ws domain, unlike FAQ,
                // contact and history, which come from the resource domain.
                url = wsDomain + "privacy.html";
                map.put("URL", url);
                startActivity(WebViewActivity.class, map, true);
                break;

            case R.drawable.icon_resources_tos:
                url = wsDomain + "termsofservice.html";
                map.put("URL", url);
                startActivity(WebViewActivity.class, map, true);
                break;

            case R.drawable.icon_resources_companyinfo:
                url = wsDomain + "company.html";
                map.put("URL", url);
                startActivity(WebViewActivity.class, map, true);
                break;
        }
    }

    private static final String copyright =
        "<html><body><br/>" +
            "ExampleCo: Copyright \u00a9 2016-2020 ExampleCo Inc. " +
            "<a href=\"http://www.exampleco.example\">exampleco.example.</a> All rights reserved.<br/><br/>" +
            "Material Calendar View: Copyright \u00a9 2018 Prolific Interactive.<br/><br/>" +
            "CodeScanner: Copyright (c) 2017 Jordan Sample [jordan.sample@mail.example]<br/><br/>" +
            "THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR " +
            "IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY, FITNESS " +
            "FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR " +
            "COPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN " +
            "ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN CONNECTION WITH THE " +
            "SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.</body></html>";
}
