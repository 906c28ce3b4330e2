/*
 * Shows the persisted download list as a swipeable RecyclerView, with buttons that resume or pause
 * every download and a picker for the download folder. The list lives in UtilDataPreferences: it
 * is called with null to read the list and with a list to store it. Each button handler and
 * adapter callback reads that list, changes it and writes it back, then either redraws the rows or
 * starts ServiceDownloads. A Timer runs DownloadsRefreshTask once a second. A long press puts a
 * row into an edit panel, and positionEditingElement records which row is in that panel.
 */
package com.cynoto.toweb

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.cynoto.toweb.custom.CustomItemTouchHelperDragNDropAndSwipe
import com.cynoto.toweb.items.ItemDownload
import com.cynoto.toweb.utils.UtilDataPreferences
import com.cynoto.toweb.utils.UtilDataText

import java.util.Timer

/**
 * Owns the Timer and the edit-row index, and both are shared with the adapter through the inner
 * classes. The Timer must be cancelled in onDestroy.
 */
class ActivityDownloads : AppCompatActivity() {
	/**
	 * Adapter position of the row whose tool panel is shown. -1 never equals a real position, so
	 * with -1 every row draws its normal content.
	 */
	var positionEditingElement: Int = -1
	/**
	 * java.util.Timer runs its tasks on its own background thread, not on the UI thread.
	 */
	private val timer = Timer()
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_downloads);
		App.setIsFullscreenMode(UtilDataPreferences.isFullscreenMode(this), this)
		// A single adapter instance is shared by the RecyclerView, the swipe helper, the button
		// handlers and the refresh task, so each of them redraws the same rows.
		val adapterDownloads = AdapterDownloads()
		findViewById<RecyclerView>(R.id.activity_downloads_rv).setAdapter(adapterDownloads)
		findViewById<RecyclerView>(R.id.activity_downloads_rv).setHasFixedSize(true)
		// Wires the adapter's onItemMove and onItemDismiss into ItemTouchHelper, so swiping a row
		// deletes that download.
		val callback = CustomItemTouchHelperDragNDropAndSwipe.SimpleItemTouchHelperCallback(adapterDownloads, false, true)
		ItemTouchHelper(callback).attachToRecyclerView(findViewById<RecyclerView>(R.id.activity_downloads_rv))
		findViewById<ImageButton>(R.id.activity_downloads_ib_all_play).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				// Works on a fresh copy read from preferences, and nothing is stored until the
				// write below.
				var downloads = UtilDataPreferences.downloads(this@ActivityDownloads, null)
				for (i in 0 until downloads.size) {
					// Все незавершённые загрузки (4) переводятся в состояние загрузки (1)
					if (downloads[i].state != ItemDownload.STATE_COMPLETED)
						downloads[i].state = ItemDownload.STATE_IN_PROCESS
				}
				// The new states must be stored before the service starts, so the service finds
				// the entries marked in process.
				UtilDataPreferences.downloads(this@ActivityDownloads, downloads)
				// The service is started only when it is not already running, because a running
				// service is expected to pick up the changed states on its own.
				if (!ServiceDownloads.isWorking) {
					// From API 26 a service that will run in the foreground is started with
					// startForegroundService.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						startForegroundService(Intent(this@ActivityDownloads, ServiceDownloads::class.java))
					else
						startService(Intent(this@ActivityDownloads, ServiceDownloads::class.java))
				}
				// Every row may have changed state, so the whole list is redrawn.
				adapterDownloads.notifyDataSetChanged()
			}
		})
		findViewById<ImageButton>(R.id.activity_downloads_ib_all_pause).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				var downloads = UtilDataPreferences.downloads(this@ActivityDownloads, null)
				for (i in 0 until downloads.size) {
					// Ставятся на паузу (2) все, кроме завершённых (4) и ошибочных (3)
					if (downloads[i].state != ItemDownload.STATE_COMPLETED && downloads[i].state != ItemDownload.STATE_ERROR)
						downloads[i].state = ItemDownload.STATE_PAUSE
				}
				// Pausing only stores the new states and redraws. This handler makes no call to
				// the service.
				UtilDataPreferences.downloads(this@ActivityDownloads, downloads)
				adapterDownloads.notifyDataSetChanged()
			}
		})
		// The first run is after 1000 ms, then every 1000 ms until the timer is cancelled.
		timer.schedule(DownloadsRefreshTask(this, adapterDownloads), 1000L, 1000L)
	}

	override fun onDestroy() {
		// Stops future refresh runs so the timer thread no longer calls into this destroyed
		// activity and its adapter.
		timer.cancel()
		super.onDestroy()
	}

	/**
	 * Takes a View, which is the signature needed for a method bound from a layout onClick
	 * attribute.
	 */
	fun back(v: View) {
		onBackPressed()
	}

	override fun onBackPressed() {
		// Hides the soft keyboard, for example the one opened by the rename field, before the
		// normal back handling runs. It needs the focused view's window token, so nothing is
		// hidden when no view has focus.
		val inputMethodManager: InputMethodManager? = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
		val currentFocusView: View? = currentFocus
		if (inputMethodManager != null && currentFocusView != null) {
			inputMethodManager.hideSoftInputFromWindow(currentFocusView.windowToken, 0)
		}
		super.onBackPressed()
	}

	/**
	 * Opens ActivityFileManager to pick a directory, starting from the current download folder
	 * passed in the "path" extra. The result arrives in onActivityResult under
	 * REQUEST_CODE_SCREEN_FILE_MANAGER.
	 */
	fun changeFolder(v: View) {
		val intent = Intent(this, ActivityFileManager::class.java)
		intent.action = Intent.ACTION_GET_CONTENT
		intent.type = "vnd.android.document/directory"
		intent.putExtra("path", UtilDataPreferences.pathFolderForDownload(this, null))
		startActivityForResult(intent, App.REQUEST_CODE_SCREEN_FILE_MANAGER)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only a successful result for this request code with a non-null Uri replaces the stored
		// download folder, and the Uri's path is what gets stored.
		if (resultCode == Activity.RESULT_OK && requestCode == App.REQUEST_CODE_SCREEN_FILE_MANAGER) {
			if (data!!.data != null) {
				UtilDataPreferences.pathFolderForDownload(this, data.data!!.path)
			}
		}
	}

	/**
	 * Has no list of its own. Every count and every bind reads the list from preferences again, so
	 * rows follow changes written by the service or the button handlers.
	 */
	inner class AdapterDownloads : RecyclerView.Adapter<AdapterDownloads.ViewHolderItem>(), CustomItemTouchHelperDragNDropAndSwipe.ItemTouchHelperAdapter {
		val activity = this@ActivityDownloads
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderItem {
			return ViewHolderItem(LayoutInflater.from(parent.context).inflate(R.layout.item_download, parent, false))
		}

		/**
		 * Picks one of two layouts per row: the tool panel when this is the row being edited, or
		 * the normal content otherwise. Colours and icons then follow item.state.
		 */
		override fun onBindViewHolder(holder: ViewHolderItem, position: Int) {
			val item = UtilDataPreferences.downloads(this@ActivityDownloads, null)[position]
			if (position == positionEditingElement) {
				holder.vContent.visibility = View.GONE
				holder.vToolsPanel.visibility = View.VISIBLE
				// The row's own click handlers are removed while the panel is open, so tapping
				// inside the panel does not start another edit or open the item.
				holder.itemView.setOnLongClickListener(null)
				holder.itemView.setOnClickListener(null)
				holder.vCancel.setOnClickListener(DownloadCancelEditListener(this, holder))

				// Both the hint and the text start as the current file name. The cursor then goes
				// to the last dot, for example "clip.tar.gz" gives index 8, before ".gz", and
				// "README" gives index 6, the end.
				holder.acetFilename.setHint(item.file.name)
				holder.acetFilename.setText(item.file.name)
				// Курсор ставится перед расширением файла
				holder.acetFilename.setSelection(if (item.file.name.lastIndexOf(".") == -1) item.file.name.length else item.file.name.lastIndexOf("."))
				holder.acetFilename.addTextChangedListener(DownloadNameWatcher(item, holder))

				// Opens the keyboard and focuses the name field right away, so the user can type a
				// new name as soon as the panel appears. All actions below receive the manager so
				// they can close the keyboard.
				val inputMethodManager: InputMethodManager? = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
				if (inputMethodManager != null) {
					inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)//Чтобы реально открыть клавиатуру
					holder.acetFilename.requestFocus()
					inputMethodManager.showSoftInput(holder.acetFilename, InputMethodManager.SHOW_IMPLICIT)//Открыть клавиатуру
				}


				// Each panel action gets the adapter, and the position or item it acts on, when it
				// is bound.
				holder.vOk.setOnClickListener(DownloadRenameListener(this, inputMethodManager, holder, item, position))

				holder.vRedownload.setOnClickListener(DownloadRedownloadListener(this, position))

				holder.vDeleteWithFile.setOnClickListener(DownloadDeleteWithFileListener(this, item, position, inputMethodManager))

				holder.vInfo.setOnClickListener(DownloadInfoListener(this, inputMethodManager, holder, item))

				// 1 - загрузка, 2 - пауза, 3 - ошибка, 4 - завершено
				when (item.state) {
					// Every panel button and the field underline share one colour by state: green
					// while downloading, yellow when paused, red on error and gray when completed.
					ItemDownload.STATE_IN_PROCESS -> {
						(holder.vCancel as ImageButton).setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP)
						(holder.vOk as ImageButton).setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP)
						holder.acetFilename.setSupportBackgroundTintList(ColorStateList.valueOf(Color.GREEN))
						(holder.vRedownload as ImageButton).setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP)
						(holder.vDeleteWithFile as ImageButton).setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP)
						(holder.vInfo as ImageButton).setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP)
						(holder.vShare as ImageButton).setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP)
						// Sharing is hidden for any download that is not finished.
						holder.vShare.visibility = View.GONE
					}
					ItemDownload.STATE_PAUSE -> {
						(holder.vCancel as ImageButton).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP)
						(holder.vOk as ImageButton).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP)
						holder.acetFilename.setSupportBackgroundTintList(ColorStateList.valueOf(Color.YELLOW))
						(holder.vRedownload as ImageButton).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP)
						(holder.vDeleteWithFile as ImageButton).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP)
						(holder.vInfo as ImageButton).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP)
						(holder.vShare as ImageButton).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP)
						holder.vShare.visibility = View.GONE
					}
					ItemDownload.STATE_ERROR -> {
						(holder.vCancel as ImageButton).setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
						(holder.vOk as ImageButton).setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
						holder.acetFilename.setSupportBackgroundTintList(ColorStateList.valueOf(Color.RED))
						(holder.vRedownload as ImageButton).setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
						(holder.vDeleteWithFile as ImageButton).setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
						(holder.vInfo as ImageButton).setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
						(holder.vShare as ImageButton).setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
						holder.vShare.visibility = View.GONE
					}
					ItemDownload.STATE_COMPLETED -> {
						(holder.vCancel as ImageButton).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
						(holder.vOk as ImageButton).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
						holder.acetFilename.setSupportBackgroundTintList(ColorStateList.valueOf(Color.GRAY))
						(holder.vRedownload as ImageButton).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
						(holder.vDeleteWithFile as ImageButton).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
						(holder.vInfo as ImageButton).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
						(holder.vShare as ImageButton).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
						// The share button is shown only when the download is completed and its
						// file is still on disk.
						if (item.file.exists()) {
							holder.vShare.visibility = View.VISIBLE
							holder.vShare.setOnClickListener(DownloadShareListener(this, inputMethodManager, holder, item))
						} else {
							holder.vShare.visibility = View.GONE
						}
					}
				}
			} else {
				// Normal row: a long press opens the edit panel for this position, and a tap goes
				// to DownloadClickListener.
				holder.vContent.visibility = View.VISIBLE
				holder.vToolsPanel.visibility = View.GONE
				holder.itemView.setOnLongClickListener(DownloadEditListener(this, position))
				holder.itemView.setOnClickListener(DownloadClickListener(this, item, position))
				holder.tvFilename.text = item.file.name
				// Computed from the bytes now on disk and the expected total in item.length, so it
				// moves forward as the file grows between timer refreshes.
				val percent = UtilDataText.percent(item.file.length(), item.length)
				when (item.state) {
					ItemDownload.STATE_PAUSE -> {
						holder.vIconStateAndProgress.visibility = View.VISIBLE
						holder.ivIconState.setImageResource(R.drawable.ic_pause)
						holder.ivIconState.setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP)
						// The track layer is tinted with a half-strength shade and the filled
						// layer with the full colour, for example rgb(0x7F,0x7F,0) behind yellow.
						holder.pbProgress.visibility = View.VISIBLE
						(holder.pbProgress.progressDrawable as LayerDrawable).findDrawableByLayerId(android.R.id.background).setColorFilter(Color.rgb(0x7F, 0x7F, 0), PorterDuff.Mode.SRC_ATOP)
						(holder.pbProgress.progressDrawable as LayerDrawable).findDrawableByLayerId(android.R.id.progress).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP)
						holder.pbProgress.progress = percent.toInt()
						// Shows downloaded size, a slash and the total size, then the percent.
						// When item.length is -1 the total is unknown and is shown as "...".
						holder.tvStatus.text = "" +
								UtilDataText.formatBytesToString(item.file.length()) + "/" +
								(if (item.length != -1L) UtilDataText.formatBytesToString(item.length) else "...") +
								" (" + percent + "%)"
					}
					ItemDownload.STATE_IN_PROCESS -> {
						holder.vIconStateAndProgress.visibility = View.VISIBLE
						holder.ivIconState.setImageResource(android.R.drawable.stat_sys_download)
						holder.ivIconState.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP)
						holder.pbProgress.visibility = View.VISIBLE
						(holder.pbProgress.progressDrawable as LayerDrawable).findDrawableByLayerId(android.R.id.background).setColorFilter(Color.rgb(0, 0x7F, 0), PorterDuff.Mode.SRC_ATOP)
						(holder.pbProgress.progressDrawable as LayerDrawable).findDrawableByLayerId(android.R.id.progress).setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP)
						holder.pbProgress.progress = percent.toInt()
						// A second line with the transfer speed is added only for the row at
						// ServiceDownloads.position, and only while the service is running.
						holder.tvStatus.text = "" +
								UtilDataText.formatBytesToString(item.file.length()) + "/" +
								(if (item.length != -1L) UtilDataText.formatBytesToString(item.length) else "...") +
								" (" + percent + "%)" +
								if (ServiceDownloads.isWorking && position == ServiceDownloads.position) {
									"\n" + UtilDataText.formatBytesToString(ServiceDownloads.bps.toLong()) + "/s"
								} else {
									""
								}
					}
					ItemDownload.STATE_ERROR -> {
						holder.vIconStateAndProgress.visibility = View.VISIBLE
						holder.ivIconState.setImageResource(android.R.drawable.stat_notify_error)
						holder.ivIconState.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
						holder.pbProgress.visibility = View.VISIBLE
						(holder.pbProgress.progressDrawable as LayerDrawable).findDrawableByLayerId(android.R.id.background).setColorFilter(Color.rgb(0x7F, 0, 0), PorterDuff.Mode.SRC_ATOP)
						(holder.pbProgress.progressDrawable as LayerDrawable).findDrawableByLayerId(android.R.id.progress).setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
						holder.pbProgress.progress = percent.toInt()
						holder.tvStatus.text = "" +
								UtilDataText.formatBytesToString(item.file.length()) + "/" +
								(if (item.length != -1L) UtilDataText.formatBytesToString(item.length) else "...") +
								" (" + percent + "%)"
					}
					// Completed rows drop the state icon and progress bar and show only the file
					// size.
					ItemDownload.STATE_COMPLETED -> {
						holder.vIconStateAndProgress.visibility = View.GONE
						holder.pbProgress.visibility = View.GONE
						if (item.file.exists()) {
							holder.itemView.alpha = 1F
							holder.tvStatus.visibility = View.VISIBLE
							holder.tvStatus.text = UtilDataText.formatBytesToString(item.file.length())
						} else {
							// A completed entry whose file is gone is dimmed to half opacity and
							// has no size line.
							holder.itemView.alpha = 0.5F
							holder.tvStatus.visibility = View.GONE
						}
					}
				}
			}
		}

		/**
		 * Reads the whole stored list on each call and counts its entries.
		 */
		override fun getItemCount(): Int {
			return UtilDataPreferences.downloads(this@ActivityDownloads, null).size
		}

		/**
		 * Always returns false and leaves the list unchanged, so rows are never reordered.
		 */
		override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
			return false
		}

		/**
		 * If the service is running and the swiped row is at or before the one it is processing,
		 * the service is stopped, because removing the row shifts that index. For example, with
		 * the service at 3, swiping row 1 moves its item to 2.
		 */
		override fun onItemDismiss(viewHolder: RecyclerView.ViewHolder, position: Int) {
			if (ServiceDownloads.isWorking && position <= ServiceDownloads.position) {
				stopService(Intent(this@ActivityDownloads, ServiceDownloads::class.java))
			}
			val downloads = UtilDataPreferences.downloads(this@ActivityDownloads, null)
			// Removes any notification still shown for this download, using the id stored in the
			// entry before the entry is deleted.
			val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
			notificationManager?.cancel(downloads[position].idNotification)
			downloads.removeAt(position)
			UtilDataPreferences.downloads(this@ActivityDownloads, downloads)
			// After the change is stored, the service is always started again so it can carry on
			// with the updated list and positions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				startForegroundService(Intent(this@ActivityDownloads, ServiceDownloads::class.java))
			else
				startService(Intent(this@ActivityDownloads, ServiceDownloads::class.java))
		}

		/**
		 * Finds each row view once per holder. The buttons are held as View and cast to
		 * ImageButton only where colour filters are applied.
		 */
		inner class ViewHolderItem(view: View) : RecyclerView.ViewHolder(view) {
			val vContent: View = view.findViewById<LinearLayout>(R.id.item_download_ll_content)
			val vIconStateAndProgress: View = view.findViewById<LinearLayout>(R.id.item_download_ll_icon_state_and_progress)
			val vToolsPanel: View = view.findViewById<LinearLayout>(R.id.item_download_ll_tools_panel)
			val vCancel: View = view.findViewById<ImageButton>(R.id.item_download_ib_cancel)
			val vOk: View = view.findViewById<ImageButton>(R.id.item_download_ib_ok)
			val vRedownload: View = view.findViewById<ImageButton>(R.id.item_download_ib_redownload)
			val vDeleteWithFile: View = view.findViewById<ImageButton>(R.id.item_download_ib_delete_with_file)
			val vInfo: View = view.findViewById<ImageButton>(R.id.item_download_ib_info)
			val vShare: View = view.findViewById<ImageButton>(R.id.item_download_ib_share)
			val tvFilename: TextView = view.findViewById<TextView>(R.id.item_download_tv_filename)
			val tvStatus: TextView = view.findViewById<TextView>(R.id.item_download_tv_status)
			val ivIconState: ImageView = view.findViewById<ImageView>(R.id.item_download_iv_icon_state)
			val pbProgress: ProgressBar = view.findViewById<ProgressBar>(R.id.item_download_pb_progress)
			val acetFilename: AppCompatEditText = view.findViewById<AppCompatEditText>(R.id.item_download_acet_filename)
		}
	}
}
