/*
 * Checks the WeChat paths against a fake WeChat API whose static sent list records each request or
 * response the app passes to WeChat. One test shares a link card from search results, one answers
 * WeChat's request for content through the file picker, and one feeds send results into the entry
 * activity. link() builds the expected URL from the newest link in the server state, so it must be
 * called after the share that made that link.
 */
package com.solvolia.activity.wxapi;

import static com.solvolia.activity.AppLauncher.follow;
import static com.solvolia.activity.AppLauncher.register;
import static com.solvolia.activity.AppLauncher.start;
import static com.solvolia.activity.CloudFiles.upload;
import static com.solvolia.activity.Screens.prefs;
import static com.solvolia.activity.search.SearchActivityTest.menu;
import static com.solvolia.activity.search.SearchActivityTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.solvolia.activity.AppLauncher;
import com.solvolia.activity.R;
import com.solvolia.activity.Screens;
import com.solvolia.activity.ServerState;
import com.solvolia.activity.search.SearchActivity;
import com.tencent.mm.sdk.openapi.ConstantsAPI;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import ndsserver.Store;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
	@Rule
	public ServerState data = new ServerState();

	@Before
	public void nothingSentYet() {
		// sent is static and would carry entries over from earlier tests, so it is emptied before
		// any test reads lastSent.
		WXAPIFactory.sent.clear();
	}

	private String link() throws Exception {
		List<Store.Link> links = data.state().links;
		// This reads the last link in the server state, which is the share just made; an empty
		// list makes get throw.
		return "http://127.0.0.1:" + AppLauncher.PORT + "/nds/l/" + links.get(links.size() - 1).code;
	}

	private static Object lastSent() {
		return WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1);
	}

	/** WeChat starts the app's entry activity with a request or a result. */
	private static Activity fromWeChat(Intent extras) throws Exception {
		AppLauncher.storage();
		Screens.forgetStartedScreens();
		// setClass keeps the caller's extras, and those carry the command, the transaction or the
		// error code the activity reads.
		return start(extras.setClass(RuntimeEnvironment.getApplication(), WXEntryActivity.class));
	}

	@Test
	public void aLinkCardGoesToAFriendOrToMoments() throws Exception {
		register("wu@example.com", "secret1");
		String doc = upload(prefs().getString("space", ""), "1", "plan.pdf", "the plan".getBytes("UTF-8"), "0");
		// Row 0 of the share list sends to a chat and row 1 to Moments. A chat card carries the
		// file name as its description and a Moments card as its title, and both need a thumbnail.
		for (int row = 0; row < 2; row++) {
			Activity s = search(SearchActivity.class, 0, "plan");
			menu(s, 0).findViewById(R.id.home_shar).performClick();
			ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.share_lv);
			shadowOf(lv).populateItems();
			lv.performItemClick(lv.getChildAt(row), row, row);
			Screens.idle();
			SendMessageToWX.Req req = (SendMessageToWX.Req) lastSent();
			assertEquals(row == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, req.scene);
			assertEquals(link(), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
			assertEquals("plan.pdf", row == 0 ? req.message.description : req.message.title);
			assertTrue(req.message.thumbData.length > 0);
		}
		// Each pass made one link, and the second link names, as its first file, the value that
		// upload returned.
		assertEquals(doc, data.state().links.get(1).files.get(0));
	}

	@Test
	public void weChatAskingForContentGetsTheChosenFilesLink() throws Exception {
		register("xi@example.com", "secret1");
		upload(prefs().getString("space", ""), "1", "plan.pdf", "the plan".getBytes("UTF-8"), "0");
		// Given the get-message command with transaction ask-7, the entry activity must lead to
		// the file picker.
		Activity pick = follow(fromWeChat(new Intent().putExtra(WXAPIFactory.EXTRA_COMMAND,
				ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX).putExtra(WXAPIFactory.EXTRA_TRANSACTION, "ask-7")), 1500);
		assertEquals(WXFileActivity.class, pick.getClass());
		ListView lv = (ListView) pick.findViewById(R.id.lv_apps);
		AppLauncher.until(() -> lv.getAdapter() != null && !lv.getAdapter().isEmpty());
		shadowOf(lv).populateItems();
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		pick.findViewById(R.id.sel_sur).performClick();
		AppLauncher.until(() -> !WXAPIFactory.sent.isEmpty());
		// The response must echo ask-7, the transaction WeChat's request carried.
		GetMessageFromWX.Resp resp = (GetMessageFromWX.Resp) lastSent();
		assertEquals("ask-7", resp.transaction);
		assertEquals(link(), ((WXWebpageObject) resp.message.mediaObject).webpageUrl);
		assertEquals("plan.pdf", resp.message.description);
	}

	@Test
	public void theSendResultShowsAsAToast() throws Exception {
		// Codes and texts pair by index: 0 is success, -2 is cancelled, -4 is denied and -1 gets
		// the unknown-error text.
		String[] shown = { "分享成功", "分享已取消", "分享被拒绝", "未知错误" };
		int[] codes = { 0, -2, -4, -1 };
		for (int i = 0; i < codes.length; i++) {
			Activity a = fromWeChat(new Intent().putExtra(WXAPIFactory.EXTRA_ERRCODE, codes[i]));
			assertEquals(shown[i], ShadowToast.getTextOfLatestToast());
			// Each result shows its toast and finishes the activity.
			assertTrue(a.isFinishing());
		}
	}
}
