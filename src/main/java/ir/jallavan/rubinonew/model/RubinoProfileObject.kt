/*
 * Holds one Rubino profile with nullable fields and defaults, and answers questions about it from
 * its relation status and contact list. It also builds the text shown on screen. makeData is the
 * central step: it lowercases the username, then fills the count strings, the bio span, the two
 * username spans and the shortened bio, in that order. The two conversions to and from
 * ir.velsavan.iptv.model.RubinoProfileObject copy fields and then run makeData on the result.
 * Transient fields hold cached display state, and the contact and shop alert lists are built once
 * and reused. A feature badge loads asynchronously through Glide and is attached to the username
 * spans that already exist.
 */
package ir.jallavan.rubinonew.model

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View

import syviRel.ServiceLocator

import app.rbmain.a.R

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import ir.aaap.messengercore.LoadListener
import ir.jallavan.rubinonew.RubinoUsernameSpannable
import ir.velsavan.iptv.fragment.rubino.RubinoController
import ir.velsavan.iptv.helper.NumberUtils
import ir.velsavan.iptv.helper.RubinoShowMoreSpan
import ir.velsavan.iptv.helper.SpanHelper
import ir.velsavan.iptv.model.Link
import ir.velsavan.iptv.model.Rubino
import ir.velsavan.iptv.model.Rubino.AlertItem
import ir.velsavan.iptv.presenter.MainClickHandler

import java.util.Locale

import org.melriria.messenger.AccountInstance
import org.melriria.messenger.AndroidUtilities
import org.melriria.messenger.ApplicationLoader
import org.melriria.messenger.LocaleController
import org.melriria.messenger.UserConfig
import org.melriria.ui.ActionBar.Theme

/**
 * Only the constructor properties count in the generated equals, hashCode, copy and toString, so
 * two profiles with equal constructor values are equal even when their cached spans or track_id
 * differ.
 */
data class RubinoProfileObject(
    var id: String = "",
    var name: String? = null,
    var username: String? = null,
    var thumbnail_avatar_url: String? = null,
    var profile_status: ProfileStatusEnum? = null,
    var is_verified: Boolean? = false,
    var profile_type: ProfileTypeEnum? = null,
    var features: ArrayList<ProfileFeatureObject>? = null,
    var main_avatar_url: String? = null,
    var bio: String? = null,
    var profile_statistics: ProfileStatistics? = null,
    var profile_contacts: ArrayList<ProfileContact>? = null,
    var share_url: String? = null,
    var relation_status: ProfileRelationStatus? = null,
    var notification_statistics: NotificationStatistics? = null,
    var is_deleted: Boolean? = false
) {

    /**
     * track_id is declared in the body, so data-class equality and copy ignore it. It is passed to
     * every click handler and to the mention and hashtag spans built here.
     */
    var track_id: String? = null

    /**
     * The display caches below are marked as JVM transient fields, so serializers that skip
     * transient fields leave them out, and they must be rebuilt with makeData after
     * deserialization.
     */
    @Transient
    var usernameSpannableString: RubinoUsernameSpannable? = null
    @Transient
    var usernameSpannableStringLeftSide: SpannableString? = null
    @Transient
    var bioSpannableString: SpannableString? = null
    @Transient
    var shortBioSpannableString: SpannableString? = null
    @Transient
    var followerCountString: String? = null
    @Transient
    var followingCountString: String? = null
    @Transient
    var postCountString: String? = null
    @Transient
    private var shortBio: String? = null
    @Transient
    private var contactItems: ArrayList<AlertItem>? = null
    @Transient
    private var shopArray: ArrayList<AlertItem>? = null
    /**
     * The Glide target is kept in a field so the pending badge load stays referenced. Each
     * loadForImageSpan call replaces it.
     */
    @Transient
    var glideTarget: CustomTarget<Drawable>? = null

    @Transient
    var lastUpdateTime: Long = 0
    var isEnableForTag: Boolean = true
    var isEnableForAdminOrReceiver: Boolean = true

    /**
     * Any status other than Public counts as private, including a null profile_status.
     */
    val isPrivate: Boolean
        get() {
            if (profile_status == ProfileStatusEnum.Public) {
                return false
            }
            return true
        }

    val isDefault: Boolean
        get() {
            // A missing relation_status gives false here and in the other owner checks.
            return relation_status?.owner_type == OwnerTypeEnum.Main
        }

    val isAdmin: Boolean
        get() {
            return relation_status?.owner_type == OwnerTypeEnum.Admin
        }

    val isMainOrOwner: Boolean
        get() {
            // Only the Main and Owner owner types give true. Admin and null give false.
            return run {
                when (relation_status?.owner_type) {
                    OwnerTypeEnum.Main, OwnerTypeEnum.Owner -> true
                    else -> false
                }
            }
        }

    /**
     * The contact getters use the first contact of the requested type. They return null when
     * profile_contacts is null or has no contact of that type.
     */
    val channelLink: Link?
        get() = profile_contacts?.find { it.contact_type == ContactTypeEnum.Channel }?.link

    val email: String?
        get() = profile_contacts?.find { it.contact_type == ContactTypeEnum.Email }?.contact_value

    val emailLink: Link?
        get() = profile_contacts?.find { it.contact_type == ContactTypeEnum.Email }?.link

    val hasChannel: Boolean
        get() = profile_contacts?.any { it.contact_type == ContactTypeEnum.Channel } == true


    val hasEmail: Boolean
        get() = profile_contacts?.any { it.contact_type == ContactTypeEnum.Email } == true

    val hasPhone: Boolean
        get() = profile_contacts?.any { it.contact_type == ContactTypeEnum.Call } == true


    val hasStore: Boolean
        get() = profile_contacts?.any { it.contact_type == ContactTypeEnum.Store } == true

    val hasWebsite: Boolean
        get() = profile_contacts?.any { it.contact_type == ContactTypeEnum.Website } == true


    /**
     * Message permission depends only on whether a Message contact exists, not on relation_status.
     */
    val is_message_allowed: Boolean
        get() = profile_contacts?.any { it.contact_type == ContactTypeEnum.Message } == true

    val messageLink: Link?
        get() = profile_contacts?.find { it.contact_type == ContactTypeEnum.Message }?.link

    val phone: String?
        get() = profile_contacts?.find { it.contact_type == ContactTypeEnum.Call }?.contact_value

    val phoneLink: Link?
        get() = profile_contacts?.find { it.contact_type == ContactTypeEnum.Call }?.link

    val website: String?
        get() = profile_contacts?.find { it.contact_type == ContactTypeEnum.Website }?.contact_value

    val websiteLink: Link?
        get() = profile_contacts?.find { it.contact_type == ContactTypeEnum.Website }?.link


    /**create functions**/


    fun createUsernameSpanIfNeeded() {
        // This guard skips the rebuild once a username span exists. createUsernameSpan itself
        // always rebuilds from scratch.
        if (usernameSpannableString != null) {
            return
        }
        createUsernameSpan()

    }

    fun createUsernameSpan() {
        // With a null username nothing is built, and any earlier spans stay as they were.
        if (username == null) {
            return
        }
        // A non-null features list takes this path even when it is empty. The two spaces reserve a
        // slot for the badge image. For username "ali", the right-side text is "ali  " with the
        // image placed on the second space (index 4 to 5). The left-side text is "  ali" with the
        // image on index 0 to 1.
        if (is_verified == true || features != null) {
            usernameSpannableString = RubinoUsernameSpannable(usernameLowerCase + "  ")
            usernameSpannableStringLeftSide = SpannableString("  " + usernameLowerCase)
            // Only the last feature's badge is shown.
            val lastFeature = features?.lastOrNull()
            if (lastFeature != null) {
                val context = ApplicationLoader.applicationContext
                try {
                    // The spans already exist when this returns. onDidLoad runs later, once Glide
                    // delivers the drawable at 16 dp, and places the image into those same span
                    // objects.
                    loadForImageSpan(context, lastFeature.badge_url, 16, object :
                        LoadListener<ImageSpan> {
                        override fun onDidLoad(imageSpan: ImageSpan?) {
                            if (imageSpan != null) {
                                // usernameLowerCase.length + 1 skips the username and the first
                                // padding space, so the image covers only the second space.
                                usernameSpannableString!!.setSpan(
                                    imageSpan,
                                    usernameLowerCase.length + 1,
                                    usernameLowerCase.length + 1 + 1,
                                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                                )

                                usernameSpannableStringLeftSide!!.setSpan(
                                    imageSpan,
                                    0,
                                    1,
                                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                                )

                            }
                        }

                        override fun onError(e: Exception?) {
                            // On a load error both spans are replaced by the bare lowercase
                            // username with no padding.
                            usernameSpannableString = RubinoUsernameSpannable(usernameLowerCase)
                            usernameSpannableStringLeftSide = SpannableString(usernameLowerCase)
                        }

                    })
                } catch (e: Exception) {

                }

            } else if (is_verified == true) {
                // This branch runs for a verified profile whose features list is null or empty. It
                // shows the verify icon from RubinoController. An unverified profile with an empty
                // features list keeps its padding with no image.
                val imageSpan = RubinoController.getInstance(UserConfig.selectedAccount)
                    .getImageSpanVerifyOrSale(true, false, false, 16, 0)

                if (imageSpan != null) {
                    usernameSpannableString!!.setSpan(
                        imageSpan,
                        usernameLowerCase.length + 1,
                        usernameLowerCase.length + 1 + 1,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                    )

                    usernameSpannableStringLeftSide!!.setSpan(
                        imageSpan,
                        0,
                        1,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                    )

                }

            }

        } else {
            // Unverified profiles without features get plain text with no padding.
            usernameSpannableString = RubinoUsernameSpannable(usernameLowerCase)
            usernameSpannableStringLeftSide = SpannableString(usernameLowerCase)
        }

        // The click span covers the whole text, padding included. The right-side variant also
        // passes the isOpenReels flag held by the RubinoUsernameSpannable.
        if (usernameSpannableString != null) {
            usernameSpannableString!!.setSpan(
                SpanHelper.ClickableString { view ->
                    MainClickHandler().onRubinoProfileClick(
                        this,
                        track_id,
                        usernameSpannableString?.isOpenReels ?: false
                    )
                },
                0, usernameSpannableString!!.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        if (usernameSpannableStringLeftSide != null) {
            usernameSpannableStringLeftSide!!.setSpan(
                SpanHelper.ClickableString { view ->
                    MainClickHandler().onRubinoProfileClick(
                        this,
                        track_id
                    )
                },
                0, usernameSpannableStringLeftSide!!.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

    }


    /**
     * The drawable's bounds are set to a sizeInDp square converted to pixels before it is wrapped
     * in an ImageSpan. A null listener means the span is built and then discarded.
     */
    fun loadForImageSpan(
        context: Context,
        url: String?,
        sizeInDp: Int,
        listener: LoadListener<ImageSpan>?
    ) {
        glideTarget = object : CustomTarget<Drawable>() {
            override fun onResourceReady(
                resource: Drawable,
                transition: Transition<in Drawable?>?
            ) {
                resource.setBounds(
                    0,
                    0,
                    AndroidUtilities.dp(sizeInDp.toFloat()),
                    AndroidUtilities.dp(sizeInDp.toFloat())
                )
                val span = ImageSpan(resource)
                if (listener != null) {
                    listener.onDidLoad(span)
                }
            }

            // Nothing is released when Glide clears the load, so spans already handed out keep
            // their drawable.
            override fun onLoadCleared(placeholder: Drawable?) {
            }
        }
        // With the application context, as createUsernameSpan passes, the request is not tied to
        // any screen's lifecycle. DiskCacheStrategy.ALL caches both the source and the transformed
        // image.
        Glide.with(context)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(
                glideTarget!!
            )
    }

    fun createBioSpan() {
        // A null or empty bio clears any earlier span, so a removed bio is not shown from the
        // cache.
        if (bio.isNullOrEmpty()) {
            bioSpannableString = null
            return
        }
        val spannableString = SpannableString(bio)
        Rubino.addMentionAndHashtags(spannableString, track_id)
        bioSpannableString = spannableString
    }

    fun createShortBioSpan() {
        // Both outputs are reset first, so a recomputation never leaves the result from the
        // previous bio in place.
        shortBio = ""
        shortBioSpannableString = null
        if (bio != null) {
            val bioLineCount = AndroidUtilities.countLines(bio)
            // Truncation applies only past 5 lines or 150 characters. shortBioSpannableString is
            // cleared first and assigned only on this path, so for a shorter bio it stays null.
            if (bioLineCount > 5 || bio?.length!! > 150) {
                try {
                    if (bioLineCount > 5) {
                        // Each pass drops text through the next \n, or through \r when there is no
                        // \n. When neither exists, index becomes 0 and nothing is dropped. For
                        // "a\nb\nc\nd\ne\nf", five passes leave "f", so the cut keeps
                        // "a\nb\nc\nd\ne\n".
                        var remainText = bio
                        for (i in 0 until 5) {
                            var index = remainText!!.indexOf("\n")
                            if (index < 0) {
                                index = remainText!!.indexOf("\r")
                            }
                            index++
                            remainText = remainText!!.substring(index)
                        }
                        shortBio = bio!!.substring(0, bio!!.length - remainText!!.length)
                    } else {
                        // Bios of 5 lines or fewer that are longer than 150 characters are cut to
                        // their first 150 characters.
                        shortBio = bio!!.substring(0, 150.coerceAtMost(bio!!.length))
                    }
                    // Walking back from the end, up to 10 trailing Latin or Persian letters are
                    // counted, then those letters plus one more character are removed. For "xy
                    // hello", k reaches 5 at the space and the last 6 characters go, leaving "xy".
                    // A trailing newline gives k = 0, so only that newline is removed.
                    var index = shortBio?.length!! - 1
                    var k = 0
                    while (k < 10) {
                        val c = shortBio!![index - k]
                        if (SpanHelper.isLetter(c) || SpanHelper.isPersianLetter(c)) {
                            k++
                        } else {
                            break
                        }
                    }
                    shortBio = shortBio!!.substring(0, shortBio!!.length - 1 - k)


                    // The localized "show more" label is appended before mentions and hashtags are
                    // added, so those spans are computed on the combined text.
                    val showMore: String = LocaleController.getString(R.string.rubinoShowMore)
                    val shortBioWithShowMore = shortBio + showMore
                    shortBioSpannableString = SpannableString(shortBioWithShowMore)
                    Rubino.addMentionAndHashtags(shortBioSpannableString, track_id)

                    // indexOf returns the first occurrence of the label in the combined text. The
                    // gray show-more span is placed there.
                    val toIndex = shortBioSpannableString.toString().indexOf(showMore)

                    shortBioSpannableString!!.setSpan(
                        RubinoShowMoreSpan(Theme.getColor(Theme.key_rubinoGrayColor)),
                        toIndex,
                        toIndex + showMore.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                } catch (e: Exception) {
                    // After a failure shortBio is empty, and shortBioSpannableString keeps
                    // whatever had been assigned before the exception.
                    shortBio = ""
                }
            } else {
                shortBio = ""
            }
        }

    }

    /**
     * Only identity, name, avatar URLs, status, verification, bio, track_id and the three counts
     * are copied. A null is_verified becomes false, and missing counts become 0. relation_status,
     * contacts and features are not carried over. makeData is then run on the other class.
     */
    fun createOldProfile(): ir.velsavan.iptv.model.RubinoProfileObject {
        val oldProfile = ir.velsavan.iptv.model.RubinoProfileObject()
        oldProfile.id = this.id
        oldProfile.name = this.name
        oldProfile.username = this.username
        oldProfile.full_thumbnail_url = this.thumbnail_avatar_url
        oldProfile.full_photo_url = this.main_avatar_url
        oldProfile.profile_status = this.profile_status
        oldProfile.is_verified = this.is_verified == true
        oldProfile.bio = this.bio
        oldProfile.track_id = this.track_id
        val stats = profile_statistics
        if (stats != null) {
            oldProfile.follower_count = stats.follower_count ?: 0
            oldProfile.following_count = stats.following_count ?: 0
            oldProfile.post_count = stats.post_count ?: 0
        }

        oldProfile.makeData()
        return oldProfile
    }


    /**
     * Counts of 10000 and above go through NumberUtils.toCuteStringWithKOrMEnglish. Smaller counts
     * are shown as plain digits, so 9999 becomes "9999". A null count maps through -1 to a null
     * string, while missing statistics give empty strings for all three.
     */
    fun createCountString() {
        val stats = profile_statistics
        if (stats != null) {
            val postCount = stats.post_count
            postCountString = if ((postCount ?: -1) >= 10000) {
                NumberUtils.toCuteStringWithKOrMEnglish(postCount!!)
            } else {
                postCount?.toString()
            }
            val followerCount = stats.follower_count
            followerCountString = if ((followerCount ?: -1) >= 10000) {
                NumberUtils.toCuteStringWithKOrMEnglish(followerCount!!)
            } else {
                followerCount?.toString()
            }
            val followingCount = stats.following_count
            followingCountString = if ((followingCount ?: -1) >= 10000) {
                NumberUtils.toCuteStringWithKOrMEnglish(followingCount!!)
            } else {
                followingCount?.toString()
            }
        } else {
            postCountString = ""
            followerCountString = ""
            followingCountString = ""
        }

    }

    fun makeData() {
        // The username is lowercased first so every span built afterwards uses it. The result
        // depends on the device's default locale.
        username = username?.lowercase(Locale.getDefault())
        createCountString()
        // The full bio span is built before the username spans and the short bio.
        // createUsernameSpan is called directly here, so each makeData call rebuilds the username
        // spans.
        createBioSpan()
        createUsernameSpan()
        createShortBioSpan()
    }

    /**getter functions**/

    val nameString: String
        get() = name ?: username ?: ""


    /**
     * The username is preferred here, unlike nameString, which prefers the name.
     */
    val usernameOrNameString: String
        get() = username ?: name ?: ""


    val usernameLowerCase: String
        get() {
            // Reading this getter writes "" into a null username, so username is no longer null
            // afterwards.
            if (username == null) {
                username = ""
            }
            return username!!.lowercase(Locale.getDefault())
        }

    val isMyCurrentProfile: Boolean
        get() {
            var isMainProfile = false
            // Any exception while reaching the account core is swallowed and reported as false.
            try {
                val profileId = AccountInstance.getInstance(UserConfig.selectedAccount)
                    .rubinoCore.myCurrentProfileId
                isMainProfile = profileId == this.id
            } catch (e: Exception) {
            }
            return isMainProfile
        }

    val hasFeatures: Boolean
        get() {
            return !features.isNullOrEmpty()
        }

    val storeLinks: ArrayList<ProfileContact>?
        get() {
            // A new list is built on every call. It is null when profile_contacts is null and
            // empty when there are no Store contacts.
            return profile_contacts?.filterTo(arrayListOf()) { it.contact_type == ContactTypeEnum.Store }
        }

    fun isFollowed(): Boolean {
        // The profile counts as followed when either its own relation_status or the account's
        // rubinoCore reports it. isFollowRequested and isBlocked combine their two sources the
        // same way.
        return relation_status?.is_followed == true || ServiceLocator.getInstance(UserConfig.selectedAccount).rubinoCore.isProfileFollowed(this)
    }

    fun isCloseFriend(): Boolean {
        // Close-friend status comes only from relation_status. There is no second source.
        return relation_status?.is_close_friend == true
    }

    fun isFollowRequested(): Boolean {
        return relation_status?.is_requested == true || ServiceLocator.getInstance(UserConfig.selectedAccount).rubinoCore.isProfileFollowRequested(this)
    }

    fun isBlocked(): Boolean {
        return relation_status?.is_blocked == true || ServiceLocator.getInstance(UserConfig.selectedAccount).rubinoCore.isProfileBlocked(this)
    }

    fun getContactInfoArray(): ArrayList<AlertItem>? {
        // The list is built once, in the order phone, email, channel. Later changes to
        // profile_contacts do not reach it. The channel row shows an empty value. Each row opens
        // its link and then dismisses its parent dialog, if one is set.
        if (contactItems == null) {
            contactItems = ArrayList<AlertItem>()
            if (hasPhone) {
                val phoneItem = Rubino.AlertTextValueItem(
                    LocaleController.getString(R.string.rubinoPhone),
                    phone, false
                )
                phoneItem.onClickListener = object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        MainClickHandler().onLinkClick(phoneLink)
                        phoneItem.parentDialog?.dismiss()
                    }
                }
                contactItems!!.add(phoneItem)
            }
            if (hasEmail) {
                val emailItem = Rubino.AlertTextValueItem(
                    LocaleController.getString(R.string.rubinoEmail),
                    email, false
                )
                emailItem.onClickListener = object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        MainClickHandler().onLinkClick(emailLink)
                        emailItem.parentDialog?.dismiss()
                    }
                }
                contactItems!!.add(emailItem)
            }
            if (hasChannel) {
                val channelItem = Rubino.AlertTextValueItem(
                    LocaleController.getString(R.string.rubinoChannel),
                    "", false
                )
                channelItem.onClickListener = object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        MainClickHandler().onLinkClick(channelLink)
                        channelItem.parentDialog?.dismiss()
                    }
                }
                contactItems!!.add(channelItem)
            }
        }
        // The first item is flagged to show a divider on every call, including calls that return
        // the cached list.
        if (contactItems != null && contactItems!!.size > 0) {
            val alertItem = contactItems!!.get(0)
            if (alertItem is Rubino.AlertTextValueItem) {
                alertItem.needDivider = true
            }
        }

        return contactItems
    }

    fun getShopArray(): ArrayList<AlertItem>? {
        // One row is added per Store contact, all with the same label and an empty value. Each row
        // opens its own contact's link.
        if (shopArray == null) {
            shopArray = ArrayList<AlertItem>()
            storeLinks?.let {
                it.forEach { item ->
                    val shopItem = Rubino.AlertTextValueItem(
                        LocaleController.getString(R.string.shop_information), "", false
                    )
                    shopItem.onClickListener = View.OnClickListener {
                        MainClickHandler().onLinkClick(item.link)
                        shopItem.parentDialog?.dismiss()
                    }
                    shopArray!!.add(shopItem)
                }
            }

        }
        if (shopArray != null && shopArray!!.size > 0) {
            val alertItem = shopArray!!.get(0)
            if (alertItem is Rubino.AlertTextValueItem) {
                alertItem.needDivider = true
            }
        }

        return shopArray
    }

    companion object {
        /**
         * A null oldProfile yields a default object with id "" and no makeData call. Otherwise the
         * relation status is rebuilt from the old object's flags, with is_close_friend always
         * false, before makeData runs.
         */
        fun createFromOldProfile(oldProfile: ir.velsavan.iptv.model.RubinoProfileObject?): RubinoProfileObject {

            val newObject = RubinoProfileObject()
            oldProfile?.run {

                newObject.id = this.id
                newObject.name = this.name
                newObject.username = this.username
                newObject.thumbnail_avatar_url = this.full_thumbnail_url
                newObject.is_verified = this.is_verified
                newObject.bio = this.bio
                newObject.main_avatar_url = this.full_photo_url
                newObject.profile_status = this.profile_status
                newObject.track_id = this.track_id
                val rs = ProfileRelationStatus()
                rs.is_close_friend = false
                rs.is_followed = this.isFollowed
                rs.is_requested = this.isRequested
                rs.is_blocked = this.isBlocked
                newObject.relation_status = rs
                newObject.makeData()
            }
            return newObject
        }
    }
}
