/*
 * Checks JsonResponseFactory, through the ApsResponseParser interface, on bid answers and their
 * external_args string: field values, defaults for absent keys, and that any text that is not one
 * JSON object is reported as a ParseException whose cause is the JSONException.
 */
package com.manage.managesdk.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bid answer and its external_args, as the SDK's parser reads them. */
@RunWith(RobolectricTestRunner.class)
public class ApsResponseParserTest {
    private final ApsResponseParser parser = new JsonResponseFactory();

    @Test
    public void bidAnswerGivesItsFieldsAndDefaults() throws Exception {
        // The answer leaves out height, orientation and win_url so that their defaults are
        // checked; external_args is itself a JSON string, so its quotes are escaped twice here.
        AdMetadataObject ad = parser.parseCachedResponse("{\"ad_type\":2,\"html\":\"<b>v</b>\",\"width\":320,"
                + "\"click_url\":\"http://c\",\"external_args\":\"{\\\"vast_duration\\\":20}\"}");
        assertEquals(2, ad.getAdType());
        assertEquals("<b>v</b>", ad.getHtml());
        assertEquals(320, ad.getWidth());
        // A missing height defaults to 200 even though a width is given.
        assertEquals(200, ad.getHeight());
        assertEquals("both", ad.getOrientation());
        assertEquals("http://c", ad.getClickUrl());
        assertEquals("", ad.getWinUrl());
        // parseExternalArgs takes the string from getExternalArgs, so the vast fields are reached
        // by parsing twice.
        assertEquals(20, parser.parseExternalArgs(ad.getExternalArgs()).getVastDuration());

        // A bare answer is a display ad
        assertEquals(1, parser.parseCachedResponse("{}").getAdType());
    }

    @Test
    public void externalArgsGiveVideoVoxelAndTrackingFields() throws Exception {
        // The max latency and the end card HTML are absent, so their defaults of 500 and the empty
        // string are checked.
        ExternalArgsObject args = parser.parseExternalArgs("{\"vast_media_file\":\"http://v.mp4\",\"vastNoSkippable\":1,"
                + "\"VXLClientConnectionOptionCampaignId\":7,\"vast_track_url_videoStateTrack25\":\"http://t25\","
                + "\"vast_track_url_videoStateTrack50\":\"http://t50\",\"vast_track_url_end\":\"http://e\"}");
        assertEquals("http://v.mp4", args.getVastMediaFile());
        assertEquals(1, args.getVastNoSkippable());
        assertEquals(7, args.getVoxelCampaignId());
        assertEquals(500, args.getVastMaxLatency());
        assertEquals("http://e", args.getVastTrackUrlEnd());
        assertEquals("", args.getVastEndCardHtml());
        // Only the videoStateTrack keys are tracking points
        assertEquals(2, args.getTrackUrls().length());
        assertEquals("http://t25", args.getTrackUrls().getString("vast_track_url_videoStateTrack25"));
    }

    @Test
    public void textThatIsNotAJsonObjectIsAParseException() {
        // Each text fails in a different way: HTML, empty input, an array instead of an object,
        // and a cut-off object; both parse methods must wrap the JSONException as the cause.
        for (String text : new String[] {"<html>busy</html>", "", "[1,2]", "{\"ad_type\":"}) {
            try {
                parser.parseCachedResponse(text);
                fail(text);
            } catch (ParseException expected) {
                assertTrue(expected.getCause() instanceof JSONException);
            }
            try {
                parser.parseExternalArgs(text);
                fail(text);
            } catch (ParseException expected) {
                assertTrue(expected.getCause() instanceof JSONException);
            }
        }
    }
}
