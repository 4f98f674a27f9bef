/*
 * Renders the wish screen as one lazy column: a title, then either a sign-in poster or the
 * submission area, followed by the list of submitted wishes that matches the view model's load
 * state. Screen state comes from WishesViewModel and the signed-in user from AppSession, both
 * collected as Compose state. Each focusable element registers a key with vm.focus, which lets
 * focus be restored after recomposition or loss. When the open-wish count makes the form full, an
 * effect waits a frame, moves focus to the shared FocusRequester, and only then disables the form.
 * The requester, list state, scope and latest full flag are handed to each wish row for that
 * hand-off.
 */
package com.alrelia.tv.ui.wishes

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.draw.alpha
import androidx.tv.material3.Text

import com.alrelia.tv.core.api.TransferMedia
import com.alrelia.tv.core.api.Wish
import com.alrelia.tv.core.display.wishFull
import com.alrelia.tv.core.display.wishStateText
import com.alrelia.tv.session.AppSession
import com.alrelia.tv.ui.components.ActionPoster
import com.alrelia.tv.ui.components.EmptyState
import com.alrelia.tv.ui.components.PageSpinner
import com.alrelia.tv.ui.components.ScreenTitle
import com.alrelia.tv.ui.components.TvButton
import com.alrelia.tv.ui.components.TvIcons
import com.alrelia.tv.ui.components.TvTextField
import com.alrelia.tv.ui.components.dateText
import com.alrelia.tv.ui.components.FocusTile
import com.alrelia.tv.ui.components.refocusWhenLost
import com.alrelia.tv.ui.components.remembered
import com.alrelia.tv.ui.components.tryFocus
import com.alrelia.tv.ui.components.Thumb
import com.alrelia.tv.ui.theme.TvColor
import com.alrelia.tv.ui.theme.TvSpace
import com.alrelia.tv.ui.theme.TvText
import com.alrelia.tv.ui.theme.atomSerif

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import com.alrelia.tv.ui.components.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

/**
 * Focus keys that belong to the form; if the remembered focus is one of these, or nothing, focus
 * is moved off the form when it fills.
 */
private val FORM_KEYS = setOf("title", "note", "submit")

/** 求片: the wish form plus the list of submitted wishes. */
@Composable
fun WishesScreen(
  vm: WishesViewModel,
  session: AppSession,
  imageUrl: (String?, String) -> String,
  onOpen: (String) -> Unit,
  onSignIn: () -> Unit,
  onVip: () -> Unit,
) {
  val state by vm.state.collectAsState()
  val user by session.session.collectAsState()
  // Keyed on Unit, so load runs once each time the screen enters composition, not on every
  // recomposition.
  LaunchedEffect(Unit) { vm.load() }
  val isSponsor = user?.vip?.active == true
  // Only sponsors can hit the limit; any state other than Ready counts as zero open wishes.
  val full = if (isSponsor) wishFull((state as? WishesViewModel.State.Ready)?.open ?: 0) else false
  // Starts equal to full but afterwards changes only inside the effect below, so disabling the
  // form waits for the focus hand-off.
  val formOffState = remember { mutableStateOf(full) }
  var formOff by formOffState

  // When the form becomes full, move focus off its fields to the first row before the form follows.
  val requester = remember { FocusRequester() }
  val listState = rememberLazyListState()
  val scope = rememberCoroutineScope()
  // A row opens the title of its found wish.
  val openMedia = remember(onOpen) { { m: TransferMedia? -> if (m != null) onOpen(m.id) } }
  // Wish rows read this rather than the captured full, so work they launch later sees the current
  // value.
  val fullNow = rememberUpdatedState(full)
  LaunchedEffect(full) {
    // Leaving the full state needs no focus move, so the form is re-enabled at once.
    if (!full) {
      formOff = full
      return@LaunchedEffect
    }
    // Waits one frame so the list has composed with the new state before focus is requested.
    withFrameNanos {}
    val prev = vm.focus.key
    if (prev == null || prev in FORM_KEYS) requester.tryFocus()
    // Disabled only after focus has moved, so focus never sits on a field that is being turned
    // off.
    formOff = full
  }

  // refocusWhenLost asks vm.focus to restore the remembered key, and focusRestorer returns focus
  // to the last child when the column regains it.
  LazyColumn(
    modifier = Modifier
      .fillMaxSize()
      .refocusWhenLost { vm.focus.refocus() }
      .focusRestorer(),
    state = listState,
    contentPadding = PaddingValues(TvSpace.safeH, TvSpace.safeV),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    item(key = "title") { ScreenTitle("我的求片") }

    // Signed out shows only the title and a sign-in poster; the return ends the builder so the
    // form and list are never added.
    if (state == WishesViewModel.State.SignedOut) {
      item(key = "signin") {
        ActionPoster(
          title = "登录后求片",
          hint = "登录后可以提交求片，片子就绪会通知你。",
          button = "登录",
          onClick = onSignIn,
          modifier = Modifier.remembered(vm.focus, "wishes-signin"),
        )
      }
      return@LazyColumn
    }

    item(key = "form") {
      // Non-sponsors get the prompt in place of the form; formOff is what WishForm receives as
      // full.
      if (!isSponsor) SponsorPrompt(vm, onVip) else WishForm(vm, formOff)
    }
    item(key = "mine") {
      Text("已提交的求片", style = TvText.section, modifier = Modifier.padding(top = 20.dp))
    }

    when (val s = state) {
      WishesViewModel.State.Loading ->
        item(key = "loading") { PageSpinner() }
      is WishesViewModel.State.Failed ->
        item(key = "failed") {
          ActionPoster(
            title = "求片加载失败",
            hint = s.message,
            button = "重试",
            onClick = vm::load,
            modifier = Modifier.remembered(vm.focus, "wishes-retry"),
          )
        }
      is WishesViewModel.State.Ready ->
        if (s.items.isEmpty()) {
          item(key = "empty") { EmptyState("还没有求片") }
        } else {
          // Keys come from wish ids, so rows keep their identity and focus when the list reorders
          // or grows.
          itemsIndexed(s.items, key = { idx, w -> "wish-${w.id}" }) { index, wish ->
            WishesItemContent(
              s.items,
              vm, openMedia, requester, fullNow, scope, listState, formOffState, imageUrl,
            )(this, index)
          }
        }
      // Never reached because signed out returned above, but the when must still cover every
      // state.
      WishesViewModel.State.SignedOut -> {}
    }
  }
}

@Composable
private fun WishForm(vm: WishesViewModel, full: Boolean) {
  // Title and note are collected on Main.immediate so a typed value gets back to the field without
  // waiting for a dispatch.
  val title by vm.title.collectAsState(context = Dispatchers.Main.immediate)
  val note by vm.note.collectAsState(context = Dispatchers.Main.immediate)
  val sending by vm.sending.collectAsState()
  val error by vm.error.collectAsState()
  val notice by vm.notice.collectAsState()
  val enabled = !full

  BoxWithConstraints {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
      TvTextField(
        value = title,
        onValueChange = vm::setTitle,
        placeholder = "片名",
        modifier = Modifier.remembered(vm.focus, "title", enabled).testTag("wish-title"),
        width = this@BoxWithConstraints.maxWidth,
        enabled = enabled,
      )
      TvTextField(
        value = note,
        onValueChange = vm::setNote,
        placeholder = "年份、第几季、想要的清晰度等（可选）",
        modifier = Modifier.remembered(vm.focus, "note").testTag("wish-note"),
        width = this@BoxWithConstraints.maxWidth,
        enabled = enabled,
      )
      // Shown only when the form is full, in place of accepting new input.
      if (full) Text("处理中的求片已有 5 条，处理完再提交", style = TvText.meta, modifier = Modifier.testTag("wish-full"))
      // Blank titles disable submit, and while sending the button is dimmed to half opacity but
      // stays enabled.
      TvButton(
        "提交", vm::submit,
        modifier = Modifier
          .fillMaxWidth()
          .remembered(vm.focus, "submit")
          .testTag("wish-submit")
          .alpha(if (sending) 0.5f else 1f),
        dim = title.isBlank(),
        enabled = enabled,
      )
      // Error and notice come from separate flows and can appear together below the button.
      error?.let { Text(it, style = TvText.meta, color = TvColor.danger, modifier = Modifier.testTag("wish-error")) }
      notice?.let { Notice(it) }
    }
  }
}

@Composable
private fun SponsorPrompt(vm: WishesViewModel, onVip: () -> Unit) {
  val notice by vm.notice.collectAsState()
  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Text("赞助后可以求片", style = TvText.section)
    // The sponsor button registers under the "vip" key, which is not a form key, so focus here is
    // left alone when the form fills.
    TvButton("去赞助", onVip, modifier = Modifier.remembered(vm.focus, "vip", true).testTag("wish-vip"))
    notice?.let { Notice(it) }
  }
}

@Composable
private fun Notice(text: String) {
  Text(text, style = TvText.meta, color = TvColor.goldBright, modifier = Modifier.testTag("wish-notice"))
}

@Composable
private fun WishTile(
  wish: Wish,
  media: TransferMedia?,
  posterUrl: String?,
  onClick: () -> Unit,
  modifier: Modifier,
) {
  FocusTile(onClick, modifier = modifier.fillMaxWidth(), focusedScale = 1.01f) { focused ->
    Row(
      Modifier
        .fillMaxWidth()
        .background(if (focused) TvColor.raised else TvColor.card, tileShape)
        .padding(horizontal = 20.dp, vertical = 14.dp),
      horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
      // The thumbnail label prefers a non-empty linked media title and falls back to the wish's
      // own title.
      Thumb(title = media?.title?.takeIf { it.isNotEmpty() } ?: wish.title, imageUrl = posterUrl)
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
          // Title and state share one row; the title takes the leftover width.
          Text(wish.title, style = TvText.section.copy(fontFamily = atomSerif, fontWeight = FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
          // Only "found" is shown in gold.
          Text(wishStateText(wish), style = TvText.meta, color = if (wish.state == "found") TvColor.goldBright else TvColor.ink70, maxLines = 1)
        }
        if (wish.note.isNotEmpty()) Text(wish.note, style = TvText.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The linked media line with its chevron appears only when media exists and has a
        // non-empty title.
        media?.title?.takeIf { it.isNotEmpty() }?.let {
          Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(it, style = TvText.meta, color = TvColor.ink, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            Image(TvIcons.chevronRight, null, Modifier.size(16.dp), colorFilter = ColorFilter.tint(TvColor.ink70))
          }
        }
        // A reply is shown in full with no line limit, unlike the note above it.
        if (wish.reply.isNotEmpty()) Text("回复：${wish.reply}", style = TvText.body.copy(color = TvColor.goldBright))
        Text(dateText(wish.createdAt), style = TvText.caption, maxLines = 1)
      }
    }
  }
}

/*
 * Renders one row of a lazy wish list: for index i it picks the wish, derives its openable media
 * and poster URL, and passes them with a click action and modifier to WishTile. Only the first row
 * takes the firstRow focus requester and, on gaining focus, may scroll the list back to its top.
 */
private class WishesItemContent(
  private val items: List<Wish>,
  private val vm: WishesViewModel,
  private val onOpen: (TransferMedia?) -> Unit,
  private val firstRow: FocusRequester,
  private val toTop: State<Boolean>,
  private val scope: CoroutineScope,
  private val list: LazyListState,
  private val offState: MutableState<Boolean>,
  private val imageUrl: (String, String) -> String,
) {
  @Suppress("UNUSED_PARAMETER")
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    val w = items[i]
    // Only found wishes with a non-empty media id can be opened.
    val media = w.media?.takeIf { w.state == "found" && it.id.isNotEmpty() }
    var modifier =
      Modifier
        .remembered(
          vm.focus,
          w.id,
          offState.value && i == 0,
        ).testTag(
          "wish-${w.id}",
        )
    val posterUrl = media?.posterPath?.takeIf { it.isNotEmpty() }?.let { imageUrl(it, "w185") }
    // Keyed on media and onOpen so the click lambda stays the same across recompositions; for a
    // wish without openable media the click does nothing.
    val openWish = remember(media, onOpen) { { if (media != null) onOpen(media) } }
    if (i == 0) {
      modifier =
        modifier
          .focusRequester(firstRow)
          .onFocusChanged { focusState ->
            if (focusState.isFocused) {
              // The class property is named explicitly because the invoke parameter shadows it;
              // the scroll runs only when toTop holds true (the form is full).
              this@WishesItemContent.scope.launch { if (toTop.value) list.scrollToItem(0) }
            }
          }
    }
    WishTile(w, media, posterUrl, openWish, modifier)
  }
}

/*
 * Wraps each fixed wishes-list item in a lambda held by one object, so every list build reuses the
 * same four instances.
 */
// Shared item content for the wishes list: title, section header, loading and empty states.
private object WishesScreenSingletons {
  /**
   * Each lambda holds no state and only delegates to its matching top-level composable.
   */
  val titleItem: @Composable LazyItemScope.() -> Unit = {
    WishesTitle()
  }

  val sectionItem: @Composable LazyItemScope.() -> Unit = {
    WishesSection()
  }

  val loadingItem: @Composable LazyItemScope.() -> Unit = {
    WishesLoading()
  }

  val emptyItem: @Composable LazyItemScope.() -> Unit = {
    WishesEmpty()
  }
}

/*
 * Renders the wishes page title as a lazy-list item, using the theme's page-title text style.
 */
@Composable
private fun LazyItemScope.WishesTitle(): Unit {
  Text(
    text = "求片",
    style = TvText.pageTitle,
  )
}

/*
 * Renders the 我的求片 header as a lazy-list item, styled with the theme's section text style.
 */
@Composable
private fun LazyItemScope.WishesSection(): Unit {
  Text(
    text = "我的求片",
    style = TvText.section,
  )
}

/*
 * Lazy-list item with the in-progress message shown while wishes are read.
 */
@Composable
private fun LazyItemScope.WishesLoading(): Unit {
  Message("正在读取求片…")
}

/*
 * Lazy-list item with the message for a user who has no wishes yet.
 */
@Composable
private fun LazyItemScope.WishesEmpty(): Unit {
  Message("还没有求过片")
}
