/*
 * Maps each deep-link prefix to the screen or call it opens. DeepLinksHandler walks these
 * constants in declaration order and runs the first whose name prefixes the link, so the order is
 * significant. Most actions first bring the main tabs activity to the top through
 * startMainActivity and then push a feature screen above it. Actions that take a number parse it
 * by splitting the link on "=", so they expect a fixed layout of query keys.
 */
package unique.packagename.util;

import android.app.Activity;
import android.content.Intent;

import com.jalvatra.sip.SipUri;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.dialer.HelpActivity;
import unique.packagename.features.did.DidActivity;
import unique.packagename.features.profile.DetailsActivity;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.profile.UserDidNumberActivity;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.features.recharge.TopUpPopUp;
import unique.packagename.features.tellfriend.TellFriendActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.GroupChatCreateActivity;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.tabs.TabsFragmentActivity;

enum DeepLinksHandler$LinkActions implements DeepLinksHandler$LinkAction {
   LinkMessage(DeepLinksHandler.LINK_MESSAGE) {
      public void execute(Activity activity, String action) {
         // Ampersands reach this action spelled as "AMP", so they are restored before parsing. For
         // example, "message?number=123AMPtext=hiAMPtype=paid" becomes
         // "message?number=123&text=hi&type=paid".
         action = action.replace("AMP", "&");
         startMainActivity(activity);
         // Splitting on "=" gives ["message?number", "123&text", "hi&type", "paid"]. The second
         // piece is reduced to digits and dots, which yields "123".
         String number = action.split("=")[1].replaceAll("[^\\d.]", "");
         SipUri sipUri = new SipUri(number);
         String text = "";
         if(action.contains("text=")) {
            // The text runs from just after "text=" up to "&type". In the example above that is
            // "hi", so the link is expected to put type after text.
            text = action.substring(action.indexOf("text=") + 5, action.indexOf("&type"));
         }

         // Both branches open the same conversation. A link that is not free marks the URI as
         // external first.
         if(action.contains("type=free")) {
            activity.startActivity(MessagesFragmentActivity.newInstance(activity, sipUri, null, text));
         } else {
            sipUri.setExternal(true);
            activity.startActivity(MessagesFragmentActivity.newInstance(activity, sipUri, null, text));
         }

      }
   },
   /**
    * Opens directly without bringing up the main activity. It calls the same SIP-to-SIP method as
    * a free LinkCall, but with the final flag set to true.
    */
   LinkVideo(DeepLinksHandler.LINK_VIDEO) {
      public void execute(Activity activity, String action) {
         String number = action.split("=")[1];
         SipUri sipUri = new SipUri(number);
         CallActivity.makeOutgoingSipToSipCall(activity, sipUri.buildFormattedUri(), null, true);
      }
   },
   LinkCall(DeepLinksHandler.LINK_CALL) {
      public void execute(Activity activity, String action) {
         // For "call?number=123&type=paid", splitting gives ["call?number", "123&type", "paid"].
         // The number becomes "123" once "&type" is removed.
         String[] splitted = action.split("=");
         String callType = splitted[2];
         String number = splitted[1].replace("&type", "");
         SipUri sipUri = new SipUri(number);
         // The values 1 and 2 match DeepLinksHandler's TYPE_FREE_CALL and TYPE_PAID_CALL. Any call
         // type other than exactly "paid" stays a free SIP-to-SIP call.
         int type = 1;
         if(callType.equals("paid")) {
            type = 2;
         }

         switch(type) {
         case 1:
            CallActivity.makeOutgoingSipToSipCall(activity, sipUri.buildFormattedUri(), null, false);
            break;
         case 2:
            CallActivity.makeOutgoingSipToGsmCall(activity, sipUri.buildFormattedUri(), null);
         }

      }
   },
   LinkVM(DeepLinksHandler.LINK_VM) {
      public void execute(Activity activity, String action) {
         // The value 4 matches DeepLinksHandler's TYPE_VM. It is handed to the tabs activity
         // together with the calls log tab.
         startMainActivity(activity, TabsFragmentActivity.Tabs.TAB_CALLSLOG, 4);
      }
   },
   LinkGC(DeepLinksHandler.LINK_GC) {
      public void execute(Activity activity, String action) {
         startMainActivity(activity);
         activity.startActivity(new Intent(activity, GroupChatCreateActivity.class));
      }
   },
   LinkBuyNumber(DeepLinksHandler.LINK_BUY_NUMBER) {
      public void execute(Activity activity, String action) {
         startMainActivity(activity);
         activity.startActivity(new Intent(activity, DidActivity.class));
      }
   },
   LinkCallsHistory(DeepLinksHandler.LINK_CALLS_HISTORY) {
      public void execute(Activity activity, String action) {
         startMainActivity(activity, TabsFragmentActivity.Tabs.TAB_CALLSLOG);
      }
   },
   LinkContacts(DeepLinksHandler.LINK_CONTACTS) {
      public void execute(Activity activity, String action) {
         startMainActivity(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS);
      }
   },
   LinkSettings(DeepLinksHandler.LINK_SETTINGS) {
      public void execute(Activity activity, String action) {
         startMainActivity(activity);
         activity.startActivity(new Intent(activity, SettingsActivity.class));
      }
   },
   LinkDialpad(DeepLinksHandler.LINK_DIALPAD) {
      // Matching still stops here, so handleAction reports a dialpad link as handled even though
      // nothing is started.
      public void execute(Activity activity, String action) {
      }
   },
   LinkFindFriends(DeepLinksHandler.LINK_FIND_FRIENDS) {
      public void execute(Activity activity, String action) {
         startMainActivity(activity);
      }
   },
   LinkTopup(DeepLinksHandler.LINK_TOPUP) {
      public void execute(Activity activity, String action) {
         startMainActivity(activity);
         activity.startActivity(new Intent(activity, TopUpPopUp.class));
      }
   },
   LinkAccount(DeepLinksHandler.LINK_ACCOUNT) {
      public void execute(Activity activity, String action) {
         startMainActivity(activity);
         activity.startActivity(new Intent(activity, AccountFragmentActivity.class));
      }
   },
   LinkTextHistory(DeepLinksHandler.LINK_TEXT_HISTORY) {
      public void execute(Activity activity, String action) {
         startMainActivity(activity, TabsFragmentActivity.Tabs.TAB_MESSAGES);
      }
   },
   LinkNumDetails(DeepLinksHandler.LINK_NUMBER_DETAILS) {
      public void execute(Activity activity, String action) {
         startMainActivity(activity);
         activity.startActivity(new Intent(activity, UserDidNumberActivity.class));
      }
   },
   // Must precede LinkProfile, whose name is a prefix of this one.
   LinkProfileDetails(DeepLinksHandler.LINK_PROFILE_DETAILS) {
      public void execute(Activity activity, String action) {
         startMainActivity(activity);
         activity.startActivity(new Intent(activity, DetailsActivity.class));
      }
   },
   LinkProfile(DeepLinksHandler.LINK_PROFILE) {
      public void execute(Activity activity, String action) {
         startMainActivity(activity);
         activity.startActivity(new Intent(activity, MyProfileActivity.class));
      }
   },
   LinkPlans(DeepLinksHandler.LINK_PLANS) {
      public void execute(Activity activity, String action) {
         startMainActivity(activity);
      }
   },
   LinkRates(DeepLinksHandler.LINK_RATES) {
      public void execute(Activity activity, String action) {
         startMainActivity(activity);
      }
   },
   /**
    * Starts the intent returned by the contacts repository without first bringing up the main
    * activity.
    */
   LinkAddContact(DeepLinksHandler.LINK_ADD_CONTACT) {
      public void execute(Activity activity, String action) {
         activity.startActivity(VippieApplication.getContactsRepository().requestAddNew());
      }
   },
   LinkShowPlan(DeepLinksHandler.LINK_SHOW_PLAN) {
      public void execute(Activity activity, String action) {
         startMainActivity(activity);
      }
   },
   LinkInvite(DeepLinksHandler.LINK_INVITE) {
      public void execute(Activity activity, String action) {
         startMainActivity(activity);
         activity.startActivity(new Intent(activity, TellFriendActivity.class));
      }
   },
   LinkSignup(DeepLinksHandler.LINK_SIGNUP) {
      public void execute(Activity activity, String action) {
      }
   },
   LinkLogin(DeepLinksHandler.LINK_LOGIN) {
      public void execute(Activity activity, String action) {
      }
   },
   LinkHelp(DeepLinksHandler.LINK_HELP) {
      public void execute(Activity activity, String action) {
         startMainActivity(activity);
         activity.startActivity(new Intent(activity, HelpActivity.class));
      }
   };

   /**
    * The prefix that handleAction compares against the start of the link. It is fixed per constant
    * from DeepLinksHandler's LINK_ constants.
    */
   private String name;

   private DeepLinksHandler$LinkActions(String name) {
      this.name = name;
   }

   public String getName() {
      return this.name;
   }

   /**
    * FLAG_ACTIVITY_CLEAR_TOP closes any activities stacked above an existing tabs activity, so the
    * screen started next lands directly on top of it. NO_ANIMATION suppresses the transition.
    */
   private static void startMainActivity(Activity activity) {
      Intent intent = TabsFragmentActivity.newInstance(activity);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      activity.startActivity(intent);
   }

   /**
    * Same as the one-argument form, but asks the tabs activity to open on the given tab.
    */
   private static void startMainActivity(Activity activity, TabsFragmentActivity.Tabs tab) {
      Intent intent = TabsFragmentActivity.newInstance(activity, tab);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      activity.startActivity(intent);
   }

   /**
    * Also passes vmType through to the tabs activity. LinkVM uses this with the value 4.
    */
   private static void startMainActivity(Activity activity, TabsFragmentActivity.Tabs tab, int vmType) {
      Intent intent = TabsFragmentActivity.newInstance(activity, tab, vmType);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      activity.startActivity(intent);
   }

}
