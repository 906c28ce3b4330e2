/*
 * Shows bookmarks kept as files on disk, with folders as directories and each bookmark as a JSON
 * text file, inside a private directory named BOOKMARKS. The activity holds the shared state:
 * currentFolder, editingFile (the one row shown with its edit panel) and cutFile (an item waiting
 * to be pasted elsewhere). Adapter lists currentFolder afresh from disk on every call, and
 * AdapterPath shows the breadcrumb trail back to the root. Every move between folders goes through
 * getDir, which updates currentFolder, the breadcrumbs and the list together. A link shared into
 * the activity either opens its existing bookmark for editing or offers a button to save it as a
 * new one.
 */
package com.cynoto.toweb

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.cynoto.toweb.custom.CustomItemTouchHelperDragNDropAndSwipe
import com.cynoto.toweb.items.ItemBookmark
import com.cynoto.toweb.utils.UtilDataPreferences
import com.cynoto.toweb.utils.UtilDataText
import com.cynoto.toweb.utils.UtilGraphic
import com.cynoto.toweb.utils.UtilStorage
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.File

class ActivityBookmarks : AppCompatActivity() {

    /**
     * The folder being shown; Adapter reads it on every count, type and bind, so changing it only
     * shows after a refresh such as getDir.
     */
    internal lateinit var currentFolder: File

    private lateinit var adapter: Adapter
    private lateinit var adapterPath: AdapterPath

    /**
     * The single row drawn with its edit panel instead of its content; while it is set,
     * new-folder, rename and folder navigation are ignored.
     */
    var editingFile: File? = null
    /**
     * An item picked with Cut, moved into whatever currentFolder is when the paste button is
     * pressed; while set, its row is hidden or dimmed.
     */
    var cutFile: File? = null

    /**
     * Both adapters are set up before the shared-link branch runs, because getDir uses both and
     * they are lateinit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmarks)
        val context = this
        App.setIsFullscreenMode(UtilDataPreferences.isFullscreenMode(context), context)

        val dirInPrivateMode: File = UtilStorage.getDirInPrivateMode(context, "BOOKMARKS")

        currentFolder = dirInPrivateMode
        // Created on first run, so that listFiles has a directory to read.
        if (!currentFolder.exists()) currentFolder.mkdirs()

        adapterPath = AdapterPath(currentFolder.absolutePath)
        // The breadcrumbs start at the root, which yields a single entry.
        adapterPath.setPath(currentFolder.absolutePath)
        findViewById<RecyclerView>(R.id.activity_bookmarks_rv_path).adapter = adapterPath
        findViewById<RecyclerView>(R.id.activity_bookmarks_rv_path).setHasFixedSize(true)

        adapter = Adapter()
        findViewById<RecyclerView>(R.id.activity_bookmarks_rv).adapter = adapter
        findViewById<RecyclerView>(R.id.activity_bookmarks_rv).setHasFixedSize(true)

        //Обрабатываем свайп и перетаскивание
        val callback: ItemTouchHelper.Callback =
            CustomItemTouchHelperDragNDropAndSwipe.SimpleItemTouchHelperCallback(adapter, false, true)
        // Swiping a row reaches Adapter.onItemDismiss, which asks before deleting.
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.activity_bookmarks_rv))

        //При открытии экрана с переданной ссылкой
        if (intent.action == Intent.ACTION_SEND
            && ItemBookmark.searchInBookmarks(context, getIntent().getStringExtra(Intent.EXTRA_TEXT)!!) != null
        ) { //если закладка уже есть в закладках

            // The shared URL is already saved: open its parent folder with the bookmark in edit
            // mode, so the user edits it instead of saving a duplicate.
            val file = ItemBookmark.searchInBookmarks(context, getIntent().getStringExtra(Intent.EXTRA_TEXT)!!)
            currentFolder = file!!.parentFile!!
            editingFile = file
            getDir(currentFolder)


        } else if (getIntent().getStringExtra(Intent.EXTRA_TEXT) != null) { //иначе, если передана ссылка

            // A new link: the create button is shown, and the bookmark is saved into whichever
            // folder is open when it is pressed.
            findViewById<FloatingActionButton>(R.id.activity_bookmarks_fab_create_bookmark).visibility =
                View.VISIBLE
            findViewById<FloatingActionButton>(R.id.activity_bookmarks_fab_create_bookmark)
                .setOnClickListener {

                    val itemBookmark = ItemBookmark()
                    val extraSubject = getIntent().getStringExtra(Intent.EXTRA_SUBJECT)
                    // With no subject in the share, the current time in seconds is turned into a
                    // date-and-time string and used as the title.
                    itemBookmark.title =
                        if (extraSubject.isNullOrEmpty())
                            UtilDataText.unixTimeToDateAndTime(System.currentTimeMillis() / 1000)
                        else extraSubject
                    itemBookmark.url = getIntent().getStringExtra(Intent.EXTRA_TEXT)!!

                    // The file name is the current time in milliseconds, which keeps names
                    // distinct between presses.
                    val file = File(currentFolder, "" + System.currentTimeMillis())
                    UtilStorage.writeTextToFile(file, itemBookmark.toJSON())
                    // The new bookmark opens straight in edit mode so its title and URL can be
                    // changed at once.
                    editingFile = file
                    getDir(currentFolder)
                    // Hidden after one save, so one share makes at most one bookmark.
                    findViewById<FloatingActionButton>(R.id.activity_bookmarks_fab_create_bookmark).visibility =
                        View.GONE
                }
        }

        //кнопка вставки вырезанного файла
        findViewById<ImageButton>(R.id.activity_bookmarks_ib_paste).setOnClickListener {
            // The move keeps the file's name; if renameTo fails, cutFile and the paste button stay
            // as they were so the user can try again.
            if (cutFile!!.renameTo(File(currentFolder, cutFile!!.name))) {
                cutFile = null
                it.visibility = View.GONE
                getDir(currentFolder)
            }
        }

        // кнопка создания новой папки
        findViewById<ImageButton>(R.id.activity_bookmarks_ib_create_new_folder)
            .setOnClickListener {
                // Only one row may be in edit mode, so no folder is created while another is being
                // edited.
                if (editingFile != null) return@setOnClickListener

                // Picks the first free name: "New Folder", then "New Folder 2", "New Folder 3" and
                // so on, because ++i makes the first suffix 2.
                var file = File(currentFolder, "New Folder")
                var i = 1
                while (file.exists()) {
                    file = File(currentFolder, "New Folder " + ++i)
                }

                if (file.mkdirs()) {
                    // The new folder opens in rename mode right away.
                    editingFile = file
                    getDir(currentFolder)
                }
            }
    }


    /**
     * Opens a folder: sets currentFolder, rebuilds the breadcrumbs and reloads the list from disk.
     */
    fun getDir(file: File) {

        // Must be set before the list refreshes, since Adapter reads currentFolder during the
        // refresh.
        currentFolder = file
        adapterPath.setPath(file.getAbsolutePath())
        // Scrolls to the last breadcrumb, which is the folder just opened.
        findViewById<RecyclerView>(R.id.activity_bookmarks_rv_path).smoothScrollToPosition(
            adapterPath.itemCount - 1
        )
        adapter.notifyDataSetChanged()
    }


    /**
     * Back button in the layout, which does the same as the system back key.
     */
    fun back(v: View) {
        onBackPressed()
    }


    // в корне закладок - обычный выход, в любой другой папке - переход в папку выше
    override fun onBackPressed() {
        // Compares absolute paths with the root directory fetched again, so only the root folder
        // leaves the activity.
        if (currentFolder.getAbsolutePath() == UtilStorage.getDirInPrivateMode(
                this,
                "BOOKMARKS"
            ).getAbsolutePath()
        ) {
            //если мы находимся в папке закладок, то обычный кнопбка назад (клав свернуть в т.ч.)
            val inputMethodManager =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
            val v = getCurrentFocus()
            // Closes the keyboard before leaving so it does not stay open over the previous
            // screen.
            if (inputMethodManager != null && v != null) inputMethodManager.hideSoftInputFromWindow(
                v.windowToken,
                0
            )
            super.onBackPressed()
        } else { //в любой другой папке - возвращение на папку выше
            if (currentFolder.getParentFile() != null) {
                // Goes up one level by way of getDir, so the breadcrumbs follow.
                getDir(currentFolder.getParentFile()!!)
            }
        }
    }


    /**
     * Lists the items of currentFolder: folders use view type 0 and the item_file layout, bookmark
     * files use type 1 and the item_site layout. Each row shows either its content or, when it is
     * editingFile, an edit panel.
     */
    inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        CustomItemTouchHelperDragNDropAndSwipe.ItemTouchHelperAdapter {
        val activity = this@ActivityBookmarks

        /**
         * Rebuilt from disk on every access, with no caching, so position always refers to the
         * current order of this list.
         */
        val filesInCurrentFolder: ArrayList<File> get() {

            // устанавливаем в начале списка все папки, в конце списка - все файлы

            val tempfolders: ArrayList<File> = ArrayList<File>()
            val tempfiles: ArrayList<File> = ArrayList<File>()

            // listFiles returns null if the folder cannot be read; the list is then empty.
            val filesArray: Array<File>? = currentFolder.listFiles()
            if (filesArray != null) {
                for (file in filesArray) {
                    if (file.isDirectory) tempfolders.add(file)
                }
                for (file in filesArray) {
                    if (file.isFile) tempfiles.add(file)
                }
            }
            // Folders come first and files after, each group in the order listFiles gave, so
            // positions below the folder count are always directories.
            tempfolders.addAll(tempfiles)
            return tempfolders
        }

        override fun getItemViewType(position: Int): Int {
            val file = filesInCurrentFolder[position]
            // 0 for a folder, 1 for a file; onCreateViewHolder and onBindViewHolder depend on
            // these two values.
            return if (file.isDirectory) 0 else 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            val holder: RecyclerView.ViewHolder
            if (viewType == 0)
                holder = ViewHolderFolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_file, parent, false)
                )
            else holder = ViewHolderLink(
                LayoutInflater.from(parent.context).inflate(R.layout.item_site, parent, false)
            )
            return holder
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            // The directory is read again here, so a bind reflects any rename, move or delete done
            // since the last refresh.
            val file = filesInCurrentFolder[position]


            when (getItemViewType(position)) {
                0 -> {
                    val holder = viewHolder as ViewHolderFolder

                    // Matches by absolute path, so only the one folder being edited shows its name
                    // field.
                    if (editingFile != null && editingFile!!.absolutePath == file.absolutePath) {
                        holder.llContent.visibility = View.GONE
                        holder.llToolsPanel.visibility = View.VISIBLE

                        // The click handlers are removed so that tapping the row while editing
                        // neither opens the folder nor shows the menu.
                        holder.itemView.setOnLongClickListener(null)
                        holder.itemView.setOnClickListener(null)

                        holder.ibCancel.setOnClickListener(BookmarkFolderCancelListener(this, holder))

                        holder.etFilename.hint = file.name
                        holder.etFilename.setText(file.name)
                        // One watcher per row: the one an earlier bind added goes
                        holder.etFilename.removeTextChangedListener(holder.nameWatcher)
                        // The watcher gets the row's file and holder.
                        holder.nameWatcher = BookmarkFolderNameWatcher(this, file, holder)
                        holder.etFilename.addTextChangedListener(holder.nameWatcher)

                        val inputMethodManager =
                            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
                        if (inputMethodManager != null) {
                            // Forces the keyboard open and moves focus to the name field so typing
                            // can start right away.
                            inputMethodManager.toggleSoftInput(
                                InputMethodManager.SHOW_FORCED,
                                InputMethodManager.HIDE_IMPLICIT_ONLY
                            )
                            holder.etFilename.requestFocus()
                            inputMethodManager.showSoftInput(holder.etFilename, InputMethodManager.SHOW_IMPLICIT)
                        }

                        // The OK handler is given the keyboard service, which may be null.
                        holder.ibOk.setOnClickListener(BookmarkFolderRenameListener(this, inputMethodManager, holder, file))

                    } else { //если не editingFile
                        // Normal folder row: both panels and both click handlers are set on every
                        // bind, because recycled holders may still have the edit state.
                        holder.llContent.visibility = View.VISIBLE
                        holder.llToolsPanel.visibility = View.GONE
                        // A long press opens a menu; the choice is found by comparing its title
                        // text, so the labels added here must match the when branches word for
                        // word.
                        holder.itemView.setOnLongClickListener { v ->

                            val popupMenu = PopupMenu(this@ActivityBookmarks, v)
                            popupMenu.menu.add("Cut folder")
                            popupMenu.menu.add("Rename")

                            popupMenu.setOnMenuItemClickListener {
                                when (it.title) {
                                    "Cut folder" -> {
                                        // The folder is only marked here; it moves when the paste
                                        // button is pressed in another folder.
                                        cutFile = file
                                        findViewById<ImageButton>(R.id.activity_bookmarks_ib_paste).setVisibility(
                                            View.VISIBLE
                                        )
                                        notifyDataSetChanged() //перерисовка папок

                                        return@setOnMenuItemClickListener true
                                    }

                                    "Rename" -> {
                                        // Ignored while another row is being edited, which keeps
                                        // only one edit panel at a time.
                                        if (editingFile != null) return@setOnMenuItemClickListener true
                                        editingFile = file
                                        notifyDataSetChanged()

                                        return@setOnMenuItemClickListener true
                                    }

                                }
                                // Returning false leaves any other menu item unhandled.
                                false
                            }

                            popupMenu.show()
                            true
                        }
                        // Tapping a folder opens it, unless a row is being edited.
                        holder.itemView.setOnClickListener { v ->
                            if (editingFile != null) return@setOnClickListener
                            getDir(file)
                        }


                        //дальше устанавливаем содержимое
                        holder.tvFilename.setText(file.name)
                        // Shows how many entries the folder holds directly, counting both
                        // subfolders and files; nothing is written if the folder cannot be read.
                        val files = file.listFiles()
                        if (files != null) holder.tvInfo.setText(
                            files.size.toString()
                        )
                    }
                }

                1 -> {
                    val holderLink = viewHolder as ViewHolderLink

                    // Each bind reads and parses the bookmark's JSON file from disk.
                    val json = UtilStorage.readTextFromFile(file)
                    val itemBookmark: ItemBookmark = ItemBookmark(json)

                    // The cut bookmark is made INVISIBLE, not GONE, so its row keeps its space in
                    // the list.
                    if (cutFile != null && cutFile!!.absolutePath == file.absolutePath)
                        holderLink.itemView.visibility = View.INVISIBLE
                    else holderLink.itemView.visibility = View.VISIBLE

                    // Edit mode for a bookmark: the title and URL fields are filled with the
                    // stored values, and also used as hints.
                    if (editingFile != null && editingFile!!.absolutePath == file.absolutePath) {
                        holderLink.llContent.visibility = View.GONE
                        holderLink.llEditPanel.visibility = View.VISIBLE

                        holderLink.itemView.setOnLongClickListener(null)
                        holderLink.itemView.setOnClickListener(null)

                        // The cut button's listener is given the row's position along with the
                        // file.
                        holderLink.ibCut.setOnClickListener(BookmarkLinkCutListener(this, holderLink, file, position))

                        // Cancel clears both the cut mark and edit mode and hides the paste
                        // button, then redraws all rows.
                        holderLink.ibCancel.setOnClickListener {
                            cutFile = null
                            findViewById<ImageButton>(R.id.activity_bookmarks_ib_paste).visibility = View.GONE
                            editingFile = null
                            notifyDataSetChanged()
                        }

                        holderLink.etTitle.hint = itemBookmark.title
                        holderLink.etTitle.setText(itemBookmark.title)

                        holderLink.etUrl.hint = itemBookmark.url
                        holderLink.etUrl.setText(itemBookmark.url)
                        // One watcher per row: the one an earlier bind added goes
                        holderLink.etUrl.removeTextChangedListener(holderLink.urlWatcher)
                        holderLink.urlWatcher = BookmarkLinkUrlWatcher(this, file, holderLink)
                        holderLink.etUrl.addTextChangedListener(holderLink.urlWatcher)

                        val inputMethodManager: InputMethodManager? =
                            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
                        if (inputMethodManager != null) {
                            // Same keyboard sequence as for folders, but focus goes to the URL
                            // field.
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
                            holderLink.etUrl.requestFocus()
                            inputMethodManager.showSoftInput(holderLink.etUrl, InputMethodManager.SHOW_IMPLICIT)
                        }

                        // A field left empty keeps its old value, so OK never saves a blank title
                        // or URL; the JSON file is then rewritten in place.
                        holderLink.ibOk.setOnClickListener {
                            editingFile = null
                            if (holderLink.etTitle.text.toString().isNotEmpty())
                                itemBookmark.title = holderLink.etTitle.text.toString()
                            if (holderLink.etUrl.text.toString().isNotEmpty())
                                itemBookmark.url = holderLink.etUrl.text.toString()
                            UtilStorage.writeTextToFile(file, itemBookmark.toJSON())
                            inputMethodManager!!.hideSoftInputFromWindow(
                                holderLink.etTitle.windowToken,
                                0
                            )
                            notifyDataSetChanged()
                        }

                        // Alpha is reset because a recycled holder may have been dimmed as a cut
                        // row.
                        holderLink.itemView.alpha = 1.0f
                    } else {
                        // Normal bookmark row: long press and tap handlers are set on each bind so
                        // recycled holders lose the edit state.
                        holderLink.llContent.visibility = View.VISIBLE
                        holderLink.llEditPanel.visibility = View.GONE

                        holderLink.itemView.setOnLongClickListener(BookmarkLinkEditListener(this, file))

                        holderLink.itemView.setOnClickListener(BookmarkLinkOpenListener(this, itemBookmark))

                        //дальше устанавлпиваем содержимое
                        val uri: Uri = Uri.parse(itemBookmark.url)
                        val file_name = "favicon-" + uri.host + ".png"
                        val file_path = File(cacheDir, file_name)
                        // A missing icon is made INVISIBLE, not GONE, so titles stay lined up.
                        if (file_path.exists()) {
                            holderLink.ivFavicon.visibility = View.VISIBLE
                            holderLink.ivFavicon.setImageURI(
                                Uri.parse(cacheDir.absolutePath + "/" + file_name)
                            )
                        } else holderLink.ivFavicon.visibility = View.INVISIBLE

                        holderLink.tvTitle.text = itemBookmark.title
                        // The URL is shown decoded, while the stored URL is left as it is.
                        holderLink.tvUrl.text = UtilDataText.decodeURL(itemBookmark.url)

                        // Unlike the hiding check above, this matches by name alone.
                        if (cutFile != null && cutFile!!.name == file.name)
                            holderLink.itemView.alpha = 0.5f else holderLink.itemView.alpha = 1.0f
                    }

                }
            }
        }

        /**
         * Called when a row is swiped: builds a label for the delete dialog, and nothing is
         * removed until the dialog's delete listener runs.
         */
        override fun onItemDismiss(viewHolder: RecyclerView.ViewHolder, position: Int) {
            val file = filesInCurrentFolder[position]

            val message: String
            when (getItemViewType(position)) {
                // A folder is described by its name; a bookmark by its title, a blank line and its
                // decoded URL.
                0 -> message = file.name

                1 -> {
                    val bookmark =
                        ItemBookmark(UtilStorage.readTextFromFile(file))
                    // trimIndent removes the indentation of the source lines, leaving a three-line
                    // message.
                    message = """
                        ${bookmark.title}

                        ${(UtilDataText.decodeURL(bookmark.url))}
                        """.trimIndent()
                }

                else -> message = ""
            }

            // The dismiss listener is passed too, so the adapter can react when the dialog closes
            // without deleting.
            UtilGraphic.showDialogDelete(
                this@ActivityBookmarks,
                message,
                BookmarkDeleteListener(this, file),
                BookmarkDeleteDialogDismissListener(this)
            )
        }

        /**
         * Returns false, so dragging never reorders rows.
         */
        override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
            return false
        }


        override fun getItemCount(): Int {
            // Reads the directory again each time it is asked.
            return filesInCurrentFolder.size
        }


        /**
         * Holder for folder rows using the shared item_file layout; the checkbox and button bar of
         * that layout are hidden since this screen does not use them.
         */
        inner class ViewHolderFolder(view: View) : RecyclerView.ViewHolder(view) {
            val llContent: LinearLayout
            val llToolsPanel: LinearLayout
            val ibCancel: ImageButton
            val ibOk: ImageButton
            val tvFilename: TextView
            val tvInfo: TextView
            val etFilename: EditText
            /**
             * The watcher added by the last edit-mode bind, kept so that the next bind can remove
             * it before adding its own.
             */
            var nameWatcher: TextWatcher? = null

            init {
                llContent = view.findViewById<LinearLayout>(R.id.item_file_ll_content)
                llToolsPanel = view.findViewById<LinearLayout>(R.id.item_file_ll_tools_panel)
                ibCancel = view.findViewById<ImageButton>(R.id.item_file_ib_cancel)
                ibOk = view.findViewById<ImageButton>(R.id.item_file_ib_ok)
                tvFilename = view.findViewById<TextView>(R.id.item_file_tv_filename)
                tvInfo = view.findViewById<TextView>(R.id.item_file_tv_info)
                etFilename = view.findViewById<EditText>(R.id.item_file_et_filename)

                view.findViewById<ImageButton>(R.id.item_file_ib_checkbox).visibility =
                    View.GONE
                view.findViewById<LinearLayout>(R.id.item_file_ll_buttons).visibility =
                    View.GONE
            }
        }

        /**
         * Holder for bookmark rows: llContent shows favicon, title and URL, and llEditPanel holds
         * the two fields and the cut, cancel and OK buttons.
         */
        inner class ViewHolderLink(view: View) : RecyclerView.ViewHolder(view) {
            val llContent: LinearLayout
            val llEditPanel: LinearLayout
            val ibCut: ImageButton
            val ibCancel: ImageButton
            val ibOk: ImageButton
            val ivFavicon: ImageView
            val tvTitle: TextView
            val tvUrl: TextView
            val etTitle: EditText
            val etUrl: EditText
            /**
             * Kept so each bind removes the earlier watcher from the URL field before adding a new
             * one.
             */
            var urlWatcher: TextWatcher? = null

            init {
                llContent = view.findViewById<LinearLayout>(R.id.item_site_ll_content)
                llEditPanel = view.findViewById<LinearLayout>(R.id.item_site_ll_edit_panel)
                ibCut = view.findViewById<ImageButton>(R.id.item_site_ib_cut)
                ibCancel = view.findViewById<ImageButton>(R.id.item_site_ib_cancel)
                ibOk = view.findViewById<ImageButton>(R.id.item_site_ib_ok)
                ivFavicon = view.findViewById<ImageView>(R.id.item_site_iv_favicon)
                tvTitle = view.findViewById<TextView>(R.id.item_site_tv_title)
                tvUrl = view.findViewById<TextView>(R.id.item_site_tv_url)
                etTitle = view.findViewById<EditText>(R.id.item_site_et_title)
                etUrl = view.findViewById<EditText>(R.id.item_site_et_url)
            }
        }
    }

    /**
     * Breadcrumbs: one entry for the root and one per folder level between the root and the shown
     * folder.
     */
    inner class AdapterPath(private val pathToRoot: String) :
        RecyclerView.Adapter<AdapterPath.ViewHolder>() {
        val activity = this@ActivityBookmarks
        var files: ArrayList<File> = ArrayList<File>()

        /**
         * Cuts the root prefix from path and splits the rest on "/". With root R and path
         * R/Work/News the rest is "/Work/News", giving "", "Work" and "News".
         */
        fun setPath(path: String) {
            files = ArrayList<File>()
            // The root is added first only as the base the first segment is joined to.
            files.add(File(pathToRoot))
            val strings =
                path.replace(pathToRoot.toRegex(), "")
                    .split("/")
            for (s in strings) {
                // Each entry is the previous one plus one segment; the empty first segment gives
                // back the root, because java.io.File drops a trailing slash.
                files.add(File(files.get(files.size - 1).absolutePath + "/" + s))
            }
            // Removes the base entry. In the example this leaves R, R/Work and R/Work/News; for
            // the root alone it leaves just R.
            files.removeAt(0)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Each breadcrumb is a plain TextView built in code, styled in the ViewHolder.
            return ViewHolder(TextView(this@ActivityBookmarks))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.tv.setText(files.get(position).name)
            // The click listener gets the breadcrumb's position in files.
            holder.itemView.setOnClickListener(BookmarkPathClickListener(this, position))
        }

        override fun getItemCount(): Int {
            return files.size
        }


        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tv: TextView

            init {
                this.tv = view as TextView
                tv.setBackgroundResource(R.drawable.bcg_item)
                tv.setTextColor(resources.getColor(android.R.color.white))
                // The text size is given in pixels, so 20 dp is converted with dp2px first; the
                // padding is 8 dp on every side.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilGraphic.dp2px(20).toFloat())
                tv.setPadding(
                    UtilGraphic.dp2px(8), UtilGraphic.dp2px(8),
                    UtilGraphic.dp2px(8), UtilGraphic.dp2px(8)
                )
            }
        }
    }
}
