package com.zb.live.sdk.feed

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.rtc.ShaderFactory
import com.zb.live.sdk.R
import render.TextureTracker

/** 滑动 Feed 单屏：视频 + 可选黑盖 + 封面 + 主播信息。 */
class LiveFeedSlotView(context: Context) : FrameLayout(context) {

  private val cover: ImageView
  private val videoTexture: TextureView
  private val scrim: View
  private val loading: LiveSpinnerView
  private val closedLabel: TextView
  private val hostName: TextView
  private val title: TextView
  private val bottomMeta: View
  private val blank: View

  /**
   * True only after showVideoUi. It is reset on a room change, on hideSlot, and whenever the bound
   * room is not live.
   */
  private var revealed = false
  private var roomLive = true
  /** 媒体加载中。 */
  private var mediaLoading = false
  /** 鉴权加载中。 */
  private var entitlementLoading = false

  /**
   * An empty value means nothing is bound, so the next bind of any room takes the new-room reset
   * path.
   */
  private var boundRoomId: String = ""

  /**
   * Tracks that the cover holds the ticket drawable, so the image is set once and cleared only
   * when it was set.
   */
  private var legacyTicketMaskVisible = false

  init {
    LayoutInflater.from(context).inflate(R.layout.view_live_feed_slot, this, true)
    videoTexture = findViewById<TextureView>(R.id.tex_live)!!
    cover = findViewById<ImageView>(R.id.img_cover)!!
    scrim = findViewById<View>(R.id.view_scrim)!!
    blank = findViewById<View>(R.id.view_blank)!!
    loading = findViewById<LiveSpinnerView>(R.id.loading_spinner)!!
    closedLabel = findViewById<TextView>(R.id.tv_closed)!!
    hostName = findViewById<TextView>(R.id.tv_host)!!
    title = findViewById<TextView>(R.id.tv_title)!!
    // Hiding bottomMeta hides the whole container of the host name, not just the label.
    bottomMeta = hostName.parent as View
    cover.setBackgroundColor(Color.BLACK)
    cover.visibility = View.GONE
    scrim.visibility = View.GONE
    blank.visibility = View.VISIBLE  // 默认黑底等待，直到媒体就绪
    loading.visibility = View.GONE
  }

  fun bind(room: LiveFeedRoom?, waitStyle: CoverWaitStyle = CoverWaitStyle.BLANK_LOADING) {
    if (room == null) {
      boundRoomId = ""
      visibility = View.INVISIBLE
      hostName.text = ""
      title.text = ""
      roomLive = true
      hideSlot()
      return
    }
    if (room.roomId != boundRoomId) {
      revealed = false
      entitlementLoading = false
      applyWaitUi()
      // Map.remove returns non-null only for a tracked texture, so the shader release runs once
      // per configured texture.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && TextureTracker.textures.remove(videoTexture) != null) {
        ShaderFactory.release(videoTexture)
      }
    }
    boundRoomId = room.roomId
    roomLive = room.isLive
    // A room that is not live can never stay revealed; the wait UI then shows the closed label
    // instead of the spinner.
    if (!roomLive) revealed = false
    visibility = View.VISIBLE
    hostName.text = room.hostName.ifBlank { "主播" }
    title.text = room.title
    // This repeats the wait UI for the same room, so the closed label and spinner follow an
    // updated isLive.
    if (!revealed) applyWaitUi()
  }

  fun boundRoomId(): String = boundRoomId

  fun clearLegacyTicketMask() {
    if (!legacyTicketMaskVisible) return
    legacyTicketMaskVisible = false
    cover.setImageDrawable(null)
    cover.visibility = View.GONE
  }

  fun setEntitlementLoading(entitlementLoading: Boolean) {
    this.entitlementLoading = entitlementLoading
    // Keeps the current media flag and only recomputes whether the spinner shows.
    updateLoading(mediaLoading)
  }

  fun hideSlot() {
    revealed = false
    entitlementLoading = false
    videoTexture.visibility = View.GONE
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && TextureTracker.textures.remove(videoTexture) != null) {
      ShaderFactory.release(videoTexture)
    }
    clearLegacyTicketMask()
    cover.visibility = View.GONE
    scrim.visibility = View.GONE
    blank.visibility = View.GONE
    updateLoading(false)
    closedLabel.visibility = View.GONE
    bottomMeta.visibility = View.GONE
    // showVideoUi turns drawing off so the layout does not paint over the video, and every other
    // state turns it back on.
    setWillNotDraw(false)
  }

  fun showLegacyTicketMask() = showAccessGuardMask()

  /**
   * 准入守卫黑盖：可立即揭露画面，或遮住直到再调用 [setRevealVideo]。
   */
  fun showAccessGuardMask(
    hasMediaWithoutToken: Boolean = false,
    revealForAdmin: Boolean = true,
  ) {
    videoTexture.visibility = View.VISIBLE
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      TextureTracker.configure(videoTexture, mask = true, enableSurfaceAligner = true)
      // Below API 31 these branches are skipped, so older devices always fall through to the
      // ticket cover.
      if (hasMediaWithoutToken && roomLive) {
        // Media that plays without a token is revealed at once, but only while the room is live.
        showVideoUi()
        return
      }
      if (!revealForAdmin) {
        revealed = false
        applyWaitUi()
        setWillNotDraw(false)
        return
      }
    }
    revealed = false
    // The drawable is decoded only when the mask is not already showing.
    if (!legacyTicketMaskVisible) {
      cover.setImageResource(R.drawable.ticket_live_cover)
      legacyTicketMaskVisible = true
    }
    cover.visibility = View.VISIBLE
    scrim.visibility = View.GONE
    blank.visibility = View.GONE
    updateLoading(false)
    closedLabel.visibility = View.GONE
    bottomMeta.visibility = View.GONE
    setWillNotDraw(false)
    setBackgroundColor(Color.TRANSPARENT)
  }

  /**
   * 揭露画面；否则回到纯等待背景（style 未使用）。
   */
  fun setRevealVideo(reveal: Boolean, style: CoverWaitStyle? = null) {
    videoTexture.visibility = View.VISIBLE
    // A reveal request for a room that is not live still ends in the wait UI.
    if (reveal && roomLive) {
      TextureTracker.configure(videoTexture, mask = false, enableSurfaceAligner = true)
      showVideoUi()
    } else {
      revealed = false
      applyWaitUi()
      TextureTracker.configure(videoTexture, mask = false, enableSurfaceAligner = true)
      bottomMeta.visibility = View.GONE
      setWillNotDraw(false)
    }
    setBackgroundColor(Color.TRANSPARENT)
  }

  fun setWaitStyle(style: CoverWaitStyle) {
    // The style argument is ignored, and once video is revealed the wait UI is never reapplied.
    if (revealed) return
    applyWaitUi()
  }

  fun videoTexture(): TextureView = videoTexture

  /** 未揭露时显示纯黑等待背景（不显示封面与主播信息）。 */
  private fun applyWaitUi() {
    legacyTicketMaskVisible = false
    cover.visibility = View.GONE
    cover.setImageDrawable(null)
    scrim.visibility = View.GONE
    blank.visibility = View.VISIBLE
    // Marks media as loading; the spinner still stays hidden when the room is not live.
    updateLoading(true)
    closedLabel.visibility = if (roomLive) View.GONE else View.VISIBLE
    bottomMeta.visibility = View.GONE
  }

  /** 画面上屏：隐藏封面、等待层、关播提示与主播信息。 */
  private fun showVideoUi() {
    revealed = true
    clearLegacyTicketMask()
    cover.visibility = View.GONE
    scrim.visibility = View.GONE
    blank.visibility = View.GONE
    updateLoading(false)
    closedLabel.visibility = View.GONE
    bottomMeta.visibility = View.GONE
    setWillNotDraw(true)
    setBackgroundColor(Color.TRANSPARENT)
  }

  /** [fromMedia]：媒体是否仍在加载；直播中且媒体或鉴权加载时显示转圈。 */
  private fun updateLoading(fromMedia: Boolean) {
    mediaLoading = fromMedia
    // Example: live with entitlement loading but media done shows the spinner; not live shows
    // nothing regardless of the flags.
    val show = roomLive && (mediaLoading || entitlementLoading)
    loading.visibility = if (show) View.VISIBLE else View.GONE
    if (show) loading.ensureSpinning()
  }
}
