/*
 * A file browser screen that lists one folder, shows a tappable breadcrumb of its path, and can
 * hand a chosen folder or selected files back to the caller through setResult. getDir is the
 * central navigation step: it stores the folder, derives pathToRoot from the storage roots,
 * rebuilds the breadcrumb and refreshes the list adapter, which also resets the isSelected array.
 * At the shared parent of the storage roots the list shows the storages themselves, with
 * checkboxes and folder creation hidden. positionEditingElement marks the single row shown as a
 * rename and tools panel, and -1 means none. setEnabledButtons is rerun after navigation and
 * selection changes so the send buttons match what the calling intent asked for.
 */
package com.cynoto.toweb

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.cynoto.toweb.custom.CustomItemTouchHelperDragNDropAndSwipe
import com.cynoto.toweb.utils.UtilDataPreferences
import com.cynoto.toweb.utils.UtilDataText
import com.cynoto.toweb.utils.UtilGraphic
import com.cynoto.toweb.utils.UtilStorage

import java.io.File

/**
 * Results go back as a file Uri in the Intent data and, when several files are returned, as a
 * ClipData of file Uris.
 */
class ActivityFileManager : AppCompatActivity() {

    /**
     * List adapter for the entries of folder; the listener classes receive it to act on rows.
     */
    internal lateinit var adapter: AdapterFileManager
    private lateinit var adapterPath: AdapterRecyclerViewPath
    /**
     * One flag per list row, index-aligned with the rows; refresh replaces it, so its length
     * changes on every navigation.
     */
    internal lateinit var isSelected: BooleanArray
    /**
     * Directory currently shown; onCreate replaces this default from the intent or saved
     * preferences before anything reads it.
     */
    internal var folder = File("/storage")
    /**
     * Parent directory of the storage root that contains folder; setPath uses it as the breadcrumb
     * prefix, and it stays empty until getDir first runs.
     */
    internal var pathToRoot = ""
    /**
     * Row index bound in edit mode, or -1 when no row is being edited.
     */
    var positionEditingElement = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_manager)
        App.setIsFullscreenMode(UtilDataPreferences.isFullscreenMode(this), this)
        findViewById<ImageButton>(R.id.activity_file_manager_ib_create_new_folder)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Ignored while a row is in edit mode, so at most one row is edited at a time.
                    if (positionEditingElement != -1) return

                    // Picks the first free name: "New Folder", then "New Folder 2", "New Folder 3"
                    // and so on; counter is raised before its first use, so suffix 1 is never
                    // produced.
                    var counter = 1
                    var file = File(folder, "New Folder")
                    while (file.exists()) {
                        counter++
                        file = File(folder, "New Folder" + " " + counter)
                    }

                    // mkdirs returns false when the folder cannot be made; then the list is left
                    // as it was.
                    val created = file.mkdirs()
                    if (created) {
                        // getDir reloads the list and clears edit mode; the loop then finds the
                        // new folder in a fresh listing and binds that row in edit mode so it can
                        // be renamed at once.
                        getDir(folder)
                        folder.listFiles()?.let {
                            for (index in it.indices) {
                                if (it[index].getName() == file.getName()) {
                                    positionEditingElement = index
                                    adapter.notifyItemChanged(index)
                                    break
                                }
                            }
                        }
                    }
                }
            })

        // A "path" extra takes priority; otherwise the folder saved by the last getDir call is
        // used, and the !! throws if that lookup returns null.
        if (getIntent().getStringExtra("path") == null) {
            folder = File(UtilDataPreferences.lastPathForFM(this, null)!!)
        } else {
            getIntent().getStringExtra("path")?.let {
                folder = File(it)
            }
        }

        // Walk up to the nearest existing folder
        while (!folder.exists()) folder.parentFile?.let { folder = File(it.absolutePath) }

        // The breadcrumb adapter must exist before getDir, which calls setPath on it; this first
        // setPath runs with an empty pathToRoot and getDir rebuilds it below.
        adapterPath = AdapterRecyclerViewPath()
        adapterPath.setPath(folder.absolutePath)
        findViewById<RecyclerView>(R.id.activity_file_manager_rv_path).setAdapter(adapterPath)
        findViewById<RecyclerView>(R.id.activity_file_manager_rv_path).setHasFixedSize(true)

        // Allocated before the adapter because onBindViewHolder reads it; when listFiles returns
        // null the array is first assigned by refresh inside getDir.
        folder.listFiles()?.let {
            isSelected = BooleanArray(it.size)
            for (index in isSelected.indices) isSelected[index] = false
        }

        findViewById<RecyclerView>(R.id.activity_file_manager_rv).also {
            adapter = AdapterFileManager(folder.listFiles())
            it.setAdapter(adapter)
        }
        findViewById<RecyclerView>(R.id.activity_file_manager_rv).setHasFixedSize(true)

        // Both flags are false, and this adapter refuses moves and ignores dismissals, so the
        // helper changes nothing in the list.
        ItemTouchHelper(CustomItemTouchHelperDragNDropAndSwipe.SimpleItemTouchHelperCallback(adapter, false, false)).also { it.attachToRecyclerView(findViewById<RecyclerView>(R.id.activity_file_manager_rv)) }

        // Sets pathToRoot, the breadcrumb, root or folder mode and the button visibility for the
        // starting folder.
        getDir(folder)

        findViewById<ImageButton>(R.id.activity_file_manager_ib_select_all)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Marks every row and shows the counter as "n/n", for example "12/12" when the
                    // folder has 12 entries.
                    for (index in isSelected.indices) {
                        isSelected[index] = true
                    }
                    findViewById<TextView>(R.id.activity_file_manager_tv_selection_counter).setText(
                        isSelected.size.toString() + "/" + isSelected.size
                    )
                    setEnabledButtons()
                    adapter.notifyDataSetChanged()
                }
            })

        findViewById<ImageButton>(R.id.activity_file_manager_ib_delete)
            .setOnClickListener(FileDeleteSelectedListener(this))

        findViewById<ImageButton>(R.id.activity_file_manager_ib_send_folder)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Returns the current folder as a file Uri with RESULT_OK and closes the
                    // screen.
                    val intent = Intent()
                    intent.setData(Uri.fromFile(folder))
                    setResult(RESULT_OK, intent)
                    finish()
                }
            })

        findViewById<ImageButton>(R.id.activity_file_manager_ib_send_files)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent()
                    val folderFiles = folder.listFiles()
                    // Multiple results are built only on API 18 or later when the caller set
                    // EXTRA_ALLOW_MULTIPLE to true; otherwise the single-result branch below runs.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && getIntent().getBooleanExtra(
                            Intent.EXTRA_ALLOW_MULTIPLE,
                            false
                        )
                    ) {
                        // Selected directories are skipped; the first selected file starts the
                        // ClipData and also becomes the Intent data, and later files are appended.
                        // With no file selected clipData stays null and the Intent carries no
                        // data.
                        var clipData: ClipData? = null
                        for (index in isSelected.indices) {
                            if (isSelected[index]) {
                                folderFiles?.get(index)?.let {
                                    if (it.isFile()) {
                                        if (clipData == null) {
                                            clipData = ClipData.newUri(
                                                getContentResolver(),
                                                "Files",
                                                Uri.fromFile(folderFiles[index])
                                            )
                                            intent.setData(Uri.fromFile(folderFiles[index]))
                                        } else {
                                            clipData!!.addItem(
                                                ClipData.Item(
                                                    Uri.fromFile(
                                                        folderFiles[index]
                                                    )
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        intent.setClipData(clipData)
                    } else {
                        // Returns only the first selected regular file in row order; with rows 1
                        // (a folder), 3 and 5 (files) selected, row 3 is returned.
                        var flag = false
                        var index = 0
                        while (index < isSelected.size && !flag) {
                            if (isSelected[index]) {
                                folderFiles?.get(index)?.let {
                                    if (it.isFile()) {
                                        flag = true
                                        intent.setData(Uri.fromFile(folderFiles[index]))
                                    }
                                }
                            }
                            index++
                        }
                    }
                    setResult(RESULT_OK, intent)
                    finish()
                }
            })
    }

    /**
     * Order matters: folder and pathToRoot are set before setPath reads them, and edit mode is
     * cleared before the list rebinds.
     */
    fun getDir(file: File) {
        folder = file
        // Saving the path here is what onCreate reads next time when no path extra is given.
        UtilDataPreferences.lastPathForFM(this, folder.absolutePath)

        // A storage root matches when its parent's path occurs anywhere in the folder path, and
        // later matches overwrite earlier ones; for root /storage/emulated/0 and folder
        // /storage/emulated/0/Download, pathToRoot becomes /storage/emulated.
        for (i in 0 until UtilStorage.getAllStorages().size) {
            val rootFile = UtilStorage.getAllStorages()[i]!!
            rootFile.parentFile?.let {
                if (folder.absolutePath.contains(it.absolutePath)) {
                    pathToRoot = it.getAbsolutePath()
                }
            }
        }
        adapterPath.setPath(file.absolutePath)
        // Scrolls to the last crumb so the deepest folder stays in view.
        findViewById<RecyclerView>(R.id.activity_file_manager_rv_path).smoothScrollToPosition(
            adapterPath.getItemCount() - 1
        )
        positionEditingElement = -1
        // When the folder equals a storage root's parent, the list shows all storages with
        // isInRoot true, folder creation is hidden, and the method returns before the normal
        // listing.
        for (i in 0 until UtilStorage.getAllStorages().size) {
            val rootFile = UtilStorage.getAllStorages()[i]!!
            rootFile.parentFile?.let {
                if (folder.absolutePath == it.absolutePath) {
                    adapter.refresh(UtilStorage.getAllStorages(), true)
                    findViewById<ImageButton>(R.id.activity_file_manager_ib_create_new_folder).setVisibility(
                        View.GONE
                    )
                    setEnabledButtons()
                    return
                }
            }
        }
        // Normal folder view: entries of folder, checkboxes allowed, new-folder button visible.
        adapter.refresh(folder.listFiles(), false)
        findViewById<ImageButton>(R.id.activity_file_manager_ib_create_new_folder).setVisibility(
            View.VISIBLE
        )
        setEnabledButtons()
    }

    /**
     * Back first closes the edit panel and reloads the folder, then leaves the screen from the
     * storage list, and otherwise moves up one folder.
     */
    override fun onBackPressed() {
        if (findViewById<LinearLayout>(R.id.activity_file_manager_ll_edit_panel).getVisibility() == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.activity_file_manager_ll_edit_panel).setVisibility(
                View.GONE
            )
            getDir(folder)
            return
        }
        for (i in 0 until UtilStorage.getAllStorages().size) {
            val rootFile = UtilStorage.getAllStorages()[i]!!
            val parent = rootFile.parentFile
            if (parent != null && folder.absolutePath == parent.absolutePath) {
                val imm: InputMethodManager? =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                val v = getCurrentFocus()
                // Hides the soft keyboard only when a view has focus, then lets the activity
                // close.
                if (imm != null && v != null) imm.hideSoftInputFromWindow(v.windowToken, 0)
                super.onBackPressed()
                return
            }
        }

        // Climbs to the parent folder; getDir then refreshes the list, the breadcrumb and the
        // buttons.
        getDir(folder.getParentFile()!!)
    }

    /**
     * Hides the soft keyboard if a view has focus, then finishes without calling setResult here.
     */
    fun cancel(v: View?) {
        val imm: InputMethodManager? =
            getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        val view = getCurrentFocus()
        if (imm != null && view != null) imm.hideSoftInputFromWindow(view.windowToken, 0)
        finish()
    }

    /**
     * Send buttons appear only for ACTION_GET_CONTENT; any other action hides both.
     */
    fun setEnabledButtons() {
        if ((Intent.ACTION_GET_CONTENT == getIntent().getAction())) {
            // A folder request, by the directory MIME type or "resource/folder", offers
            // send-folder except on the storage list and never send-files.
            if (getIntent().getType() != null && (getIntent().getType() == DocumentsContract.Document.MIME_TYPE_DIR || getIntent().getType() == "resource/folder")) {
                findViewById<ImageButton>(R.id.activity_file_manager_ib_send_folder).setVisibility(
                    View.VISIBLE
                )
                var isStoragesList = false
                for (i in 0 until UtilStorage.getAllStorages().size) {
                    val rootFile = UtilStorage.getAllStorages()[i]!!
                    rootFile.parentFile?.let {
                        if (folder.absolutePath == it.absolutePath) {
                            isStoragesList = true
                        }
                    }
                }
                if (isStoragesList) findViewById<ImageButton>(R.id.activity_file_manager_ib_send_folder).setVisibility(
                    View.GONE
                )
                findViewById<ImageButton>(R.id.activity_file_manager_ib_send_files).setVisibility(
                    View.GONE
                )
            } else {
                findViewById<ImageButton>(R.id.activity_file_manager_ib_send_folder).setVisibility(
                    View.GONE
                )
                // Counts selected files and folders, reading each selected index from a fresh
                // listing of folder.
                var fileCount = 0
                var dirCount = 0
                for (i in isSelected.indices) {
                    if (isSelected[i]) {
                        folder.listFiles()?.let {
                            if (it[i].isFile()) fileCount++
                            if (it[i].isDirectory()) dirCount++
                        }
                    }
                }

                // Send-files shows only when the selection has files and no folders, and more than
                // one file needs multiple results allowed; two files without EXTRA_ALLOW_MULTIPLE
                // hide it, one file shows it, one file plus one folder hides it.
                if (fileCount > 0) {
                    if (dirCount > 0) {
                        findViewById<ImageButton>(R.id.activity_file_manager_ib_send_files).setVisibility(
                            View.GONE
                        )
                    } else {
                        if (fileCount > 1) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && getIntent().getBooleanExtra(
                                    Intent.EXTRA_ALLOW_MULTIPLE,
                                    false
                                )
                            ) {
                                findViewById<ImageButton>(R.id.activity_file_manager_ib_send_files).setVisibility(
                                    View.VISIBLE
                                )
                            } else {
                                findViewById<ImageButton>(R.id.activity_file_manager_ib_send_files).setVisibility(
                                    View.GONE
                                )
                            }
                        } else {
                            findViewById<ImageButton>(R.id.activity_file_manager_ib_send_files).setVisibility(
                                View.VISIBLE
                            )
                        }
                    }
                } else {
                    findViewById<ImageButton>(R.id.activity_file_manager_ib_send_files).setVisibility(
                        View.GONE
                    )
                }
            }
        } else {
            findViewById<ImageButton>(R.id.activity_file_manager_ib_send_folder).setVisibility(
                View.GONE
            )
            findViewById<ImageButton>(R.id.activity_file_manager_ib_send_files).setVisibility(
                View.GONE
            )
        }
    }

    /**
     * files may be null, which getItemCount treats as zero rows; each row binds either in normal
     * mode or, at positionEditingElement, as the edit panel.
     */
    inner class AdapterFileManager(var files: Array<File?>?) :
        RecyclerView.Adapter<AdapterFileManager.ViewHolder>(), CustomItemTouchHelperDragNDropAndSwipe.ItemTouchHelperAdapter {
        val activity = this@ActivityFileManager
        /**
         * True while the storages are listed; hides the checkboxes.
         */
        var isInRoot: Boolean = false

        /**
         * Looks up the views of the item_file layout once per holder.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var vContent: View
            var vToolsPanel: View
            var vCancel: View
            var vOk: View
            var vButtons: View
            var vInfo: View
            var vShare: View
            var ivIcon: ImageView
            var tvFilename: TextView
            var tvInfo: TextView
            var etFilename: EditText
            var ibCheckbox: ImageButton

            init {
                vContent = view.findViewById<View>(R.id.item_file_ll_content)
                vToolsPanel = view.findViewById<View>(R.id.item_file_ll_tools_panel)
                vCancel = view.findViewById<View>(R.id.item_file_ib_cancel)
                vOk = view.findViewById<View>(R.id.item_file_ib_ok)
                vButtons = view.findViewById<View>(R.id.item_file_ll_buttons)
                vInfo = view.findViewById<View>(R.id.item_file_ib_info)
                vShare = view.findViewById<View>(R.id.item_file_ib_share)
                ivIcon = view.findViewById(R.id.item_file_iv_icon)
                tvFilename = view.findViewById(R.id.item_file_tv_filename)
                tvInfo = view.findViewById(R.id.item_file_tv_info)
                etFilename = view.findViewById(R.id.item_file_et_filename)
                ibCheckbox = view.findViewById(R.id.item_file_ib_checkbox)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_file, parent, false)
            return ViewHolder(mView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Edit mode swaps the content for the tools panel and removes the row's click and
            // long-click handlers while editing.
            if (position == positionEditingElement) {
                holder.vContent.setVisibility(View.GONE)
                holder.vToolsPanel.setVisibility(View.VISIBLE)
                holder.itemView.setOnLongClickListener(null)
                holder.itemView.setOnClickListener(null)
                holder.vCancel.setOnClickListener(FileCancelEditListener(this, holder))
                holder.etFilename.setHint(files!![position]!!.getName())
                holder.etFilename.setText(files!![position]!!.getName())
                // Places the cursor before the last dot so the extension stays after it;
                // "photo.jpg" gives position 5, and a name without a dot puts it at the end.
                holder.etFilename.setSelection(if (files!![position]!!.getName()
                        .lastIndexOf(".") != -1
                ) files!![position]!!.getName()
                    .lastIndexOf(".") else files!![position]!!.getName().length)
                // The watcher receives the row position and holder to follow changes to the edited
                // name.
                holder.etFilename.addTextChangedListener(FileNameWatcher(this, position, holder))

                val imm: InputMethodManager? =
                    (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                if (imm != null) {
                    // Forces the keyboard on, focuses the name field, then asks for input on that
                    // field; skipped if the service is unavailable.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
                    holder.etFilename.requestFocus()
                    imm.showSoftInput(holder.etFilename, InputMethodManager.SHOW_IMPLICIT)
                }
                holder.vOk.setOnClickListener(FileRenameListener(this, imm, holder, position))
                // Info and share buttons are offered only for regular files; folders get rename
                // only.
                if (files!![position]!!.isFile()) {
                    holder.vButtons.setVisibility(View.VISIBLE)
                    holder.vInfo.setOnClickListener(FileInfoListener(this, imm, holder, position))
                    holder.vShare.setOnClickListener(FileShareListener(this, imm, holder, position))
                } else {
                    holder.vButtons.setVisibility(View.GONE)
                }
            } else {
                holder.vContent.setVisibility(View.VISIBLE)
                holder.vToolsPanel.setVisibility(View.GONE)
                // Long press starts editing this row and a tap opens it, both through listener
                // classes given the row position.
                holder.itemView.setOnLongClickListener(FileEditListener(this, position))
                holder.itemView.setOnClickListener(FileOpenListener(this, position))
                // The icon is shown only for folders; hidden entries are drawn at half opacity.
                holder.ivIcon.setVisibility(if (files!![position]!!.isDirectory()) View.VISIBLE else View.GONE)
                holder.ivIcon.setAlpha(if (files!![position]!!.isHidden()) 0.5f else 1f)
                holder.tvFilename.setText(files!![position]!!.getName())
                holder.tvFilename.setAlpha(if (files!![position]!!.isHidden()) 0.5f else 1f)
                // Folders show their entry count, "0" when listFiles returns null, and files show
                // their size formatted by UtilDataText.
                holder.tvInfo.setText(
                    if (files!![position]!!.isDirectory()) if (files!![position]!!.listFiles() == null) "0" else "" + files!![position]!!.listFiles()!!.size
                    else UtilDataText.formatBytesToString(files!![position]!!.length())
                )
                holder.tvInfo.setAlpha(if (files!![position]!!.isHidden()) 0.5f else 1f)
            }
            // Checkboxes show only when no row is being edited and the list is not the storage
            // list.
            if (positionEditingElement == -1 && !isInRoot) {
                holder.ibCheckbox.setVisibility(View.VISIBLE)
                holder.ibCheckbox.setImageResource(if (isSelected.get(position)) R.drawable.ic_check_box else R.drawable.ic_check_box_blank)
                holder.ibCheckbox.setOnClickListener(FileCheckboxListener(this, position, holder))
            } else {
                holder.ibCheckbox.setVisibility(View.GONE)
            }
        }

        override fun getItemCount(): Int {
            return if (files == null) 0 else files!!.size
        }

        /**
         * Hides the edit panel, turns a null array into an empty one, and gives isSelected one
         * false flag per entry before rebinding all rows.
         */
        fun refresh(newFiles: Array<File?>?, isInRoot: Boolean) {
            this.isInRoot = isInRoot
            findViewById<LinearLayout>(R.id.activity_file_manager_ll_edit_panel).setVisibility(
                View.GONE
            )
            files = newFiles ?: arrayOf()
            isSelected = BooleanArray(files!!.size)
            for (index in isSelected.indices) isSelected[index] = false
            notifyDataSetChanged()
        }

        /**
         * Swipe dismissal does nothing to the list.
         */
        override fun onItemDismiss(viewHolder: RecyclerView.ViewHolder, position: Int) {
        }

        /**
         * Returning false refuses every drag move.
         */
        override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
            return false
        }
    }

    /**
     * Breadcrumb adapter: one TextView per folder from below pathToRoot down to the current
     * folder.
     */
    inner class AdapterRecyclerViewPath : RecyclerView.Adapter<AdapterRecyclerViewPath.ViewHolder>() {
        val activity = this@ActivityFileManager
        /**
         * Cumulative paths, each one the previous path plus one folder name.
         */
        var files: ArrayList<File> = ArrayList<File>()

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var tv: TextView

            init {
                this.tv = view as TextView
                // Views are created in code, so text color, size, padding and the ripple
                // background are set here; API 16 and later use setBackground, older ones
                // setBackgroundDrawable.
                tv.setTextColor(resources.getColor(android.R.color.white))
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilGraphic.dp2px(22).toFloat())
                tv.setPadding(UtilGraphic.dp2px(4), UtilGraphic.dp2px(4), UtilGraphic.dp2px(4), UtilGraphic.dp2px(4))
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) tv.setBackground(
                    UtilGraphic.getAttributeDrawable(this@ActivityFileManager, R.attr.selectableItemBackground)
                )
                else tv.setBackgroundDrawable(
                    UtilGraphic.getAttributeDrawable(this@ActivityFileManager, R.attr.selectableItemBackground)
                )
            }
        }

        // Builds one breadcrumb entry per folder below the storage root
        fun setPath(path: String) {
            // For pathToRoot "/storage/emulated" and path "/storage/emulated/0/Download", the
            // replace leaves "/0/Download", split gives "", "0", "Download", and File collapses
            // the extra slashes, so the crumbs become /storage/emulated, /storage/emulated/0 and
            // /storage/emulated/0/Download.
            this.files = ArrayList<File>()
            this.files.add(File(pathToRoot))
            // pathToRoot is used as a regular expression by replace.
            val tokens = path.replace(Regex(pathToRoot), "").split("/")
            for (j in tokens.indices) files.add(File(files[files.size - 1].getAbsolutePath() + "/" + tokens[j]))
            // Drops the pathToRoot seed, which only served as the base for the first appended
            // path.
            this.files.removeAt(0)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(TextView(this@ActivityFileManager))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Each crumb shows only its own name after a slash; a tap goes to
            // FilePathClickListener with the crumb's position.
            holder.tv.setText("/" + files[position].getName())
            holder.itemView.setOnClickListener(FilePathClickListener(this, position))
        }

        override fun getItemCount(): Int {
            return files.size
        }
    }
}
