/*
 * Wires a UserFragment's view fields to the views of an inflated layout and later releases them.
 * The constructor looks up each view under a source root by its R.id and writes it straight into
 * the fragment's fields, so the fragment can use them as soon as construction returns. unbind,
 * from the Unbinder interface, sets the same fields back to null and forgets the fragment. The
 * target reference is the only state the two share: the constructor sets it and unbind clears it,
 * which makes a second unbind on the same instance throw.
 */
package com.talbera.ktoreadom.view.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talbera.ktoreadom.R;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ObservableScrollView;

/**
 * Each instance binds exactly one fragment. The constructor fills every listed field and unbind
 * empties the same set, so adding or removing a view means editing both lists together.
 */
public class UserFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound. It is non-null from construction until unbind, and unbind reads a
   * null here as proof that it has already run.
   */
  private UserFragment target;

  /**
   * source must already hold the layout containing every id below, because each lookup searches
   * under it. A missing id or a view of another class makes Utils throw IllegalStateException, and
   * the description string, such as "field 'photoPB'", names the failing field in that message.
   * Construction then stops partway, and fields assigned before the failure stay set.
   */
  public UserFragment_ViewBinding(UserFragment target, View source) {
    // Stored before any lookup so the binding keeps its fragment from the start.
    this.target = target;

    // findRequiredViewAsType returns the view already cast to the class given. A wrong type
    // therefore fails with the field's name in the message rather than with a bare
    // ClassCastException.
    target.photoPB = Utils.findRequiredViewAsType(source, R.id.photoPB, "field 'photoPB'", ProgressBar.class);
    target.onlineTV = Utils.findRequiredViewAsType(source, R.id.onlineTV, "field 'onlineTV'", TextView.class);
    target.nameTV = Utils.findRequiredViewAsType(source, R.id.nameTV, "field 'nameTV'", TextView.class);
    target.countryAndCityTV = Utils.findRequiredViewAsType(source, R.id.countryAndCityTV, "field 'countryAndCityTV'", TextView.class);
    target.ageTV = Utils.findRequiredViewAsType(source, R.id.ageTV, "field 'ageTV'", TextView.class);
    target.bDateTV = Utils.findRequiredViewAsType(source, R.id.bDateTV, "field 'bDateTV'", TextView.class);
    target.relationTV = Utils.findRequiredViewAsType(source, R.id.relationTV, "field 'relationTV'", TextView.class);
    target.religionTV = Utils.findRequiredViewAsType(source, R.id.religionTV, "field 'religionTV'", TextView.class);
    target.alcoholTV = Utils.findRequiredViewAsType(source, R.id.alcoholTV, "field 'alcoholTV'", TextView.class);
    // The people-main and life-main rows are bound here, between alcohol and smoking, so the
    // lookup order does not follow the order in which the LinearLayout rows are bound further
    // down.
    target.peopleMainTV = Utils.findRequiredViewAsType(source, R.id.peopleMainTV, "field 'peopleMainTV'", TextView.class);
    target.lifeMainTV = Utils.findRequiredViewAsType(source, R.id.lifeMainTV, "field 'lifeMainTV'", TextView.class);
    target.smokingTV = Utils.findRequiredViewAsType(source, R.id.smokingTV, "field 'smokingTV'", TextView.class);
    target.politicalTV = Utils.findRequiredViewAsType(source, R.id.politicalTV, "field 'politicalTV'", TextView.class);
    target.langsTV = Utils.findRequiredViewAsType(source, R.id.langsTV, "field 'langsTV'", TextView.class);
    target.inspireByTV = Utils.findRequiredViewAsType(source, R.id.inspireByTV, "field 'inspireByTV'", TextView.class);
    target.siteTV = Utils.findRequiredViewAsType(source, R.id.siteTV, "field 'siteTV'", TextView.class);
    target.mobilePhoneTV = Utils.findRequiredViewAsType(source, R.id.mobilePhoneTV, "field 'mobilePhoneTV'", TextView.class);
    target.otherPhoneTV = Utils.findRequiredViewAsType(source, R.id.otherPhoneTV, "field 'otherPhoneTV'", TextView.class);
    target.skypeTV = Utils.findRequiredViewAsType(source, R.id.skypeTV, "field 'skypeTV'", TextView.class);
    target.facebookTV = Utils.findRequiredViewAsType(source, R.id.facebookTV, "field 'facebookTV'", TextView.class);
    target.twitterTV = Utils.findRequiredViewAsType(source, R.id.twitterTV, "field 'twitterTV'", TextView.class);
    target.livejournalTV = Utils.findRequiredViewAsType(source, R.id.livejournalTV, "field 'livejournalTV'", TextView.class);
    target.instagramTV = Utils.findRequiredViewAsType(source, R.id.instagramTV, "field 'instagramTV'", TextView.class);
    target.statusTV = Utils.findRequiredViewAsType(source, R.id.statusTV, "field 'statusTV'", TextView.class);
    target.activitiesTV = Utils.findRequiredViewAsType(source, R.id.activitiesTV, "field 'activitiesTV'", TextView.class);
    target.interestsTV = Utils.findRequiredViewAsType(source, R.id.interestsTV, "field 'interestsTV'", TextView.class);
    target.musicTV = Utils.findRequiredViewAsType(source, R.id.musicTV, "field 'musicTV'", TextView.class);
    target.moviesTV = Utils.findRequiredViewAsType(source, R.id.moviesTV, "field 'moviesTV'", TextView.class);
    target.tvTV = Utils.findRequiredViewAsType(source, R.id.tvTV, "field 'tvTV'", TextView.class);
    target.booksTV = Utils.findRequiredViewAsType(source, R.id.booksTV, "field 'booksTV'", TextView.class);
    target.gamesTV = Utils.findRequiredViewAsType(source, R.id.gamesTV, "field 'gamesTV'", TextView.class);
    target.quotesTV = Utils.findRequiredViewAsType(source, R.id.quotesTV, "field 'quotesTV'", TextView.class);
    target.aboutTV = Utils.findRequiredViewAsType(source, R.id.aboutTV, "field 'aboutTV'", TextView.class);
    target.domainTV = Utils.findRequiredViewAsType(source, R.id.domainTV, "field 'domainTV'", TextView.class);
    // Each TextView bound above has a LinearLayout counterpart with the same prefix, and the
    // layout must declare both. For example, if ageLL were some other layout class, this cast
    // would throw even though ageTV had bound without trouble.
    target.ageLL = Utils.findRequiredViewAsType(source, R.id.ageLL, "field 'ageLL'", LinearLayout.class);
    target.countryAndCityLL = Utils.findRequiredViewAsType(source, R.id.countryAndCityLL, "field 'countryAndCityLL'", LinearLayout.class);
    target.bDateLL = Utils.findRequiredViewAsType(source, R.id.bDateLL, "field 'bDateLL'", LinearLayout.class);
    target.relationLL = Utils.findRequiredViewAsType(source, R.id.relationLL, "field 'relationLL'", LinearLayout.class);
    target.religionLL = Utils.findRequiredViewAsType(source, R.id.religionLL, "field 'religionLL'", LinearLayout.class);
    target.peopleMainLL = Utils.findRequiredViewAsType(source, R.id.peopleMainLL, "field 'peopleMainLL'", LinearLayout.class);
    target.lifeMainLL = Utils.findRequiredViewAsType(source, R.id.lifeMainLL, "field 'lifeMainLL'", LinearLayout.class);
    target.smokingLL = Utils.findRequiredViewAsType(source, R.id.smokingLL, "field 'smokingLL'", LinearLayout.class);
    target.alcoholLL = Utils.findRequiredViewAsType(source, R.id.alcoholLL, "field 'alcoholLL'", LinearLayout.class);
    target.politicalLL = Utils.findRequiredViewAsType(source, R.id.politicalLL, "field 'politicalLL'", LinearLayout.class);
    target.langsLL = Utils.findRequiredViewAsType(source, R.id.langsLL, "field 'langsLL'", LinearLayout.class);
    target.inspireByLL = Utils.findRequiredViewAsType(source, R.id.inspireByLL, "field 'inspireByLL'", LinearLayout.class);
    target.siteLL = Utils.findRequiredViewAsType(source, R.id.siteLL, "field 'siteLL'", LinearLayout.class);
    target.mobilePhoneLL = Utils.findRequiredViewAsType(source, R.id.mobilePhoneLL, "field 'mobilePhoneLL'", LinearLayout.class);
    target.otherPhoneLL = Utils.findRequiredViewAsType(source, R.id.otherPhoneLL, "field 'otherPhoneLL'", LinearLayout.class);
    target.skypeLL = Utils.findRequiredViewAsType(source, R.id.skypeLL, "field 'skypeLL'", LinearLayout.class);
    target.facebookLL = Utils.findRequiredViewAsType(source, R.id.facebookLL, "field 'facebookLL'", LinearLayout.class);
    target.twitterLL = Utils.findRequiredViewAsType(source, R.id.twitterLL, "field 'twitterLL'", LinearLayout.class);
    target.livejournalLL = Utils.findRequiredViewAsType(source, R.id.livejournalLL, "field 'livejournalLL'", LinearLayout.class);
    target.instagramLL = Utils.findRequiredViewAsType(source, R.id.instagramLL, "field 'instagramLL'", LinearLayout.class);
    target.statusLL = Utils.findRequiredViewAsType(source, R.id.statusLL, "field 'statusLL'", LinearLayout.class);
    target.activitiesLL = Utils.findRequiredViewAsType(source, R.id.activitiesLL, "field 'activitiesLL'", LinearLayout.class);
    target.interestsLL = Utils.findRequiredViewAsType(source, R.id.interestsLL, "field 'interestsLL'", LinearLayout.class);
    target.musicLL = Utils.findRequiredViewAsType(source, R.id.musicLL, "field 'musicLL'", LinearLayout.class);
    target.moviesLL = Utils.findRequiredViewAsType(source, R.id.moviesLL, "field 'moviesLL'", LinearLayout.class);
    target.tvLL = Utils.findRequiredViewAsType(source, R.id.tvLL, "field 'tvLL'", LinearLayout.class);
    target.booksLL = Utils.findRequiredViewAsType(source, R.id.booksLL, "field 'booksLL'", LinearLayout.class);
    target.gamesLL = Utils.findRequiredViewAsType(source, R.id.gamesLL, "field 'gamesLL'", LinearLayout.class);
    target.quotesLL = Utils.findRequiredViewAsType(source, R.id.quotesLL, "field 'quotesLL'", LinearLayout.class);
    target.aboutLL = Utils.findRequiredViewAsType(source, R.id.aboutLL, "field 'aboutLL'", LinearLayout.class);
    target.domainLL = Utils.findRequiredViewAsType(source, R.id.domainLL, "field 'domainLL'", LinearLayout.class);
    // counterLL has no TextView partner. The friend, wall and photo pairs that follow bind their
    // TextViews first and their LinearLayouts only after scrollView.
    target.counterLL = Utils.findRequiredViewAsType(source, R.id.counterLL, "field 'counterLL'", LinearLayout.class);
    target.friendCountTV = Utils.findRequiredViewAsType(source, R.id.friendCountTV, "field 'friendCountTV'", TextView.class);
    target.wallCountTV = Utils.findRequiredViewAsType(source, R.id.wallCountTV, "field 'wallCountTV'", TextView.class);
    target.photoCountTV = Utils.findRequiredViewAsType(source, R.id.photoCountTV, "field 'photoCountTV'", TextView.class);
    // The layout's view must be ObservableScrollView from the fab library or a subclass of it. A
    // plain platform ScrollView under this id would fail the cast.
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ObservableScrollView.class);
    target.friendCountLL = Utils.findRequiredViewAsType(source, R.id.friendCountLL, "field 'friendCountLL'", LinearLayout.class);
    target.wallCountLL = Utils.findRequiredViewAsType(source, R.id.wallCountLL, "field 'wallCountLL'", LinearLayout.class);
    target.photoCountLL = Utils.findRequiredViewAsType(source, R.id.photoCountLL, "field 'photoCountLL'", LinearLayout.class);
    // avatarIV only has to be an ImageView, so any ImageView subclass in the layout satisfies this
    // lookup.
    target.avatarIV = Utils.findRequiredViewAsType(source, R.id.avatarIV, "field 'avatarIV'", ImageView.class);
    // messageBTN must be the FloatingActionButton class imported from the fab library. A view of
    // any other button class under this id fails the cast.
    target.messageBTN = Utils.findRequiredViewAsType(source, R.id.messageBTN, "field 'messageBTN'", FloatingActionButton.class);
    // darkLayout is checked only as a LinearLayout, like the rows above, even though it sits among
    // the image and button bindings.
    target.darkLayout = Utils.findRequiredViewAsType(source, R.id.darkLayout, "field 'darkLayout'", LinearLayout.class);
    // leftShadow and rightShadow go through findRequiredView, which takes no class. Any View
    // satisfies them and only a missing id fails, and the fields receive a plain View.
    target.leftShadow = Utils.findRequiredView(source, R.id.leftShadow, "field 'leftShadow'");
    target.rightShadow = Utils.findRequiredView(source, R.id.rightShadow, "field 'rightShadow'");
    // multiLikesIB is the last binding. A field added after it also needs a matching null
    // assignment in unbind.
    target.multiLikesIB = Utils.findRequiredViewAsType(source, R.id.multiLikesIB, "field 'multiLikesIB'", ImageButton.class);
  }

  /**
   * Unbinder's single method. It releases every reference the constructor handed to the fragment
   * and must be called at most once.
   */
  @Override
  public void unbind() {
    // Copied into a local so the shared field can be cleared first while the local still reaches
    // the fragment for the nulling below.
    UserFragment target = this.target;
    // A repeated call finds null and throws instead of silently doing nothing, so callers must not
    // unbind the same instance twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Once this is cleared, holding the binding object no longer keeps the fragment reachable
    // through it.
    this.target = null;

    // The fields are cleared in the order the constructor set them. Afterwards any fragment code
    // that reads one of them gets null, so view access has to stop before or at this call.
    target.photoPB = null;
    target.onlineTV = null;
    target.nameTV = null;
    target.countryAndCityTV = null;
    target.ageTV = null;
    target.bDateTV = null;
    target.relationTV = null;
    target.religionTV = null;
    target.alcoholTV = null;
    target.peopleMainTV = null;
    target.lifeMainTV = null;
    target.smokingTV = null;
    target.politicalTV = null;
    target.langsTV = null;
    target.inspireByTV = null;
    target.siteTV = null;
    target.mobilePhoneTV = null;
    target.otherPhoneTV = null;
    target.skypeTV = null;
    target.facebookTV = null;
    target.twitterTV = null;
    target.livejournalTV = null;
    target.instagramTV = null;
    target.statusTV = null;
    target.activitiesTV = null;
    target.interestsTV = null;
    target.musicTV = null;
    target.moviesTV = null;
    target.tvTV = null;
    target.booksTV = null;
    target.gamesTV = null;
    target.quotesTV = null;
    target.aboutTV = null;
    target.domainTV = null;
    // From here the LinearLayout rows are released, mirroring the second block of lookups in the
    // constructor.
    target.ageLL = null;
    target.countryAndCityLL = null;
    target.bDateLL = null;
    target.relationLL = null;
    target.religionLL = null;
    target.peopleMainLL = null;
    target.lifeMainLL = null;
    target.smokingLL = null;
    target.alcoholLL = null;
    target.politicalLL = null;
    target.langsLL = null;
    target.inspireByLL = null;
    target.siteLL = null;
    target.mobilePhoneLL = null;
    target.otherPhoneLL = null;
    target.skypeLL = null;
    target.facebookLL = null;
    target.twitterLL = null;
    target.livejournalLL = null;
    target.instagramLL = null;
    target.statusLL = null;
    target.activitiesLL = null;
    target.interestsLL = null;
    target.musicLL = null;
    target.moviesLL = null;
    target.tvLL = null;
    target.booksLL = null;
    target.gamesLL = null;
    target.quotesLL = null;
    target.aboutLL = null;
    target.domainLL = null;
    target.counterLL = null;
    // The three count TextViews are released here, ahead of scrollView and their own
    // LinearLayouts, which is the same interleaved order used in the constructor.
    target.friendCountTV = null;
    target.wallCountTV = null;
    target.photoCountTV = null;
    // scrollView is cleared like the others. Any scroll listener the fragment attached stays on
    // the view itself, and this line does not remove it.
    target.scrollView = null;
    target.friendCountLL = null;
    target.wallCountLL = null;
    target.photoCountLL = null;
    target.avatarIV = null;
    // Clearing messageBTN drops only the fragment's field. The button stays in its view hierarchy
    // until that hierarchy is discarded.
    target.messageBTN = null;
    target.darkLayout = null;
    // The two shadow views were bound untyped, but they are cleared the same way as the typed
    // ones.
    target.leftShadow = null;
    target.rightShadow = null;
    // Last release. It must stay in step with the final lookup in the constructor so that no field
    // keeps a view after unbind.
    target.multiLikesIB = null;
  }
}
