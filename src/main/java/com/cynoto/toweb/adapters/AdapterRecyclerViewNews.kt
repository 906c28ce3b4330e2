package com.cynoto.toweb.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cynoto.toweb.ActivityMain
import com.cynoto.toweb.R
import com.cynoto.toweb.items.ItemArticle
import com.cynoto.toweb.utils.UtilDataPreferences
import com.cynoto.toweb.utils.UtilNetwork
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

import java.util.ArrayList

/**
 * Адаптер для ресайлера с новостями.
 */
class AdapterRecyclerViewNews(private val scrBrowser: ActivityMain) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Загрузчик рекламы.
     */
    private var alNativeAd: AdLoader? = null

    /**
     * Шаблон для нативной рекламы.
     */
    private val unavInFeed: UnifiedNativeAdView = scrBrowser.layoutInflater.inflate(R.layout.ad_unified, null) as UnifiedNativeAdView

    /**
     * unavInFeed starts GONE because its visibility is the only "ad loaded" flag. refreshNativeAd
     * keeps requesting until onUnifiedNativeAdLoaded sets it to VISIBLE.
     */
    init {
        unavInFeed.visibility = View.GONE
        refreshNativeAd()
    }

    /**
     * Создание заготовки item для ресайраера.
     * В зависимости от типа item возможны два возиращаемых значения:
     * LayoutInflater.inflate(R.layout.item_article, parent, false) или
     * FrameLayout(scrBrowser) в которой находиться unavInFeed.
     * @param parent родительский элемент
     * @param viewType тип item
     * @return создаёт и возвращает элемент для ресайлера
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType 0 comes only from adapter position 0 (see getItemViewType). That row gets an
        // empty FrameLayout, and the ad holder fills it with unavInFeed.
        return if (viewType == 0) {
            val view = FrameLayout(scrBrowser)
            ViewHolderForNativeAd(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_article, parent, false)
            ViewHolder(view)
        }
    }

    /**
     * Наполнение элементов для ресайлера данными.
     * @param holderSource хранилище данных
     * @param positionSource позиция элемента
     */
    override fun onBindViewHolder(holderSource: RecyclerView.ViewHolder, positionSource: Int) {
        when (getItemViewType(positionSource)) {
            //объявленение
            0 -> {
            }
            //элемент
            1 -> {
                val holder = holderSource as ViewHolder
                // Adapter position 0 is the ad slot, so articles are shifted by one: adapter
                // position 3 shows articles[2].
                val position = positionSource - 1
                //открывает статью при долгом нажатии
                holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(view: View): Boolean {
                        // The listeners capture position when the row is bound. If articles
                        // changes without a notify, a click opens whichever article now sits at
                        // that index. A long click passes true as the second argument, a plain
                        // click passes false.
                        scrBrowser.loadURL(articles[position].url, true, false)
                        return true
                    }
                })

                //открывает статью при нажатии
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        scrBrowser.loadURL(articles[position].url, false, false)
                    }
                })

                //заполнение поля с названием издателя и датой публикации
                holder.tvSourceAndPublishedAt.setText(articles[position].source + " • " + articles[position].publishedAt)
                //заполнение поля с заголовком статьи
                holder.tvTitle.setText(articles[position].title)

                //заполняет изображение
                if (articles[position].getImage(scrBrowser) == null) {
                    //при отсутствии изображения виджет скрываеться
                    holder.ivImage.setVisibility(View.GONE)
                } else {
                    // Visibility is set again on every bind because a recycled holder may still be
                    // GONE from an earlier article with no image.
                    holder.ivImage.setVisibility(View.VISIBLE)
                    holder.ivImage.setImageBitmap(articles[position].getImage(scrBrowser))
                }

                //заполняет описание
                if (articles[position].description.length == 0) {
                    //при пустом описании виджет скрываеться
                    holder.tvDescription.visibility = View.GONE
                } else {
                    // Same reason as for the image: a recycled holder may still be GONE from an
                    // article with an empty description.
                    holder.tvDescription.visibility = View.VISIBLE
                    holder.tvDescription.setText(articles[position].description)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Возвращает и устанавливает количество item для ресайлера.
     * @return количество item
     */
    override fun getItemCount(): Int {
        //при каждом полученни количество item
        //идёт попытка зогрузки рекламы
        refreshNativeAd()

        //возвращает количество =
        //количество статей + объявление
        return if (UtilDataPreferences.isNews(scrBrowser)) articles.size + 1 else 1
    }

    /**
     * Заполняет шаблон объявлениями.
     * @param nativeAd объявление
     * @param adView шаблон для зоплнения данными
     */
    private fun populateUnifiedNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        //загрузка представлений в шаблон для заполнения данными из объявления
        adView.mediaView = adView.findViewById(R.id.ad_unified_mv_media)
        // Each asset view is registered before setNativeAd at the end, so the ad SDK knows which
        // views belong to the ad when it is attached.
        adView.headlineView = adView.findViewById(R.id.ad_unified_tv_headline)
        adView.bodyView = adView.findViewById(R.id.ad_unified_tv_body)
        adView.callToActionView = adView.findViewById(R.id.ad_unified_b_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_unified_iv_icon)
        adView.priceView = adView.findViewById(R.id.ad_unified_tv_price)
        adView.starRatingView = adView.findViewById(R.id.ad_unified_rb_stars)
        adView.storeView = adView.findViewById(R.id.ad_unified_tv_store)
        adView.advertiserView = adView.findViewById(R.id.ad_unified_tv_advertiser)
        //установка заголовка
        (adView.headlineView as TextView).setText(nativeAd.headline)
        //установка медиа-контента
        adView.mediaView.setMediaContent(nativeAd.mediaContent)

        /* Эти методы возвращают значение null, если соответсвующий объект не включен в данный шаблон **/

        //при отсутствии описание виджет остаётся невидимым
        if (nativeAd.body == null) {
            // INVISIBLE keeps the body's space in the template so the layout does not shift. The
            // icon below uses GONE and gives up its space.
            adView.bodyView.visibility = View.INVISIBLE
        } else {
            //установка тела описанияа
            adView.bodyView.visibility = View.VISIBLE
            (adView.bodyView as TextView).setText(nativeAd.body)
        }

        //при отсутствии действия виджет остаётся невидимым
        if (nativeAd.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            //установка действия
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as Button).setText(nativeAd.callToAction)
        }

        //при отсутствии иконки виджет скрывается
        if (nativeAd.icon == null) {
            adView.iconView.visibility = View.GONE
        } else {
            //установка иконки
            (adView.iconView as ImageView).setImageDrawable(nativeAd.icon.drawable)
            adView.iconView.setVisibility(View.VISIBLE)
        }

        //регистрация объект-представления для обнаружения нажатий
        adView.setNativeAd(nativeAd)
    }

    /**
     * Проверка на подключение к интернету, загруженность AdLoader и видимость unavInFeed.
     * Если всё хорошо, то загрузка рекламы.
     */
    private fun refreshNativeAd() {
        //если подключено к интернету
        if (UtilNetwork.isConnectedToINTERNET(scrBrowser)) {
            //если загрузчик ещё не создан
            if (alNativeAd == null) {
                //загрузка
                loadNativeAdWithNewAdLoader()
            } else {
                //если unavInFeed скрыт те пуст и alNativeAd закончил загрузку
                //вызов refreshNativeAd() попытается его загрузить
                if (unavInFeed.visibility != View.VISIBLE) {
                    //если alNativeAd не находиться в режиме загрузки
                    if (!alNativeAd!!.isLoading) {
                        //попытка загрузки
                        loadNativeAdWithNewAdLoader()
                    }
                }
            }
        }
    }

    /**
     * Загрузка нативной рекламы.
     */
    private fun loadNativeAdWithNewAdLoader() {
        // A new AdLoader is built on each call. refreshNativeAd calls this only when no loader
        // exists yet, or when the last one has finished without showing an ad. getItemCount runs
        // refreshNativeAd often, and those checks keep it to one request at a time.
        val builder = AdLoader.Builder(scrBrowser, scrBrowser.getString(R.string.admob_ad_unit_id_na_in_feed))
        // Setting unavInFeed to VISIBLE on load is what stops refreshNativeAd from asking for more
        // ads.
        builder.forUnifiedNativeAd(object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
            /**
             * Загрузка шаблона с объявлениями.
             * @param ad объявление
             */
            override fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd) {
                //заполнение шаблона данными
                populateUnifiedNativeAdView(ad, unavInFeed)
                //отображение шаблона с данными
                unavInFeed.setVisibility(View.VISIBLE)
            }
        })
        val videoOptions = VideoOptions.Builder().build()
        val adOptions = NativeAdOptions.Builder()
        adOptions.setVideoOptions(videoOptions)
        builder.withNativeAdOptions(adOptions.build())
        // The loader is stored before loadAd so that later isLoading checks see this request and
        // do not start a second one.
        alNativeAd = builder.build()
        if (alNativeAd != null) {
            alNativeAd!!.loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Переопределение типа вводимых данных. Поскольку, первый избранный элемент
     * для ресайлера является объявлением используеться альтернативная модель.
     * @param position
     * @return возвращает тип элемента
     */
    override fun getItemViewType(position: Int): Int {
        //position == 0 - тип 0, в ином случае - тип 1
        return if (position == 0) 0 else 1
    }

    /**
     * Хранилище представлений для страницы.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvSourceAndPublishedAt: TextView
        val tvTitle: TextView
        val tvDescription: TextView
        val ivImage: ImageView

        init {
            //заполнение представлений
            tvSourceAndPublishedAt = view.findViewById(R.id.item_article_tv_source_and_published_at)
            tvTitle = view.findViewById(R.id.item_article_tv_title)
            tvDescription = view.findViewById(R.id.item_article_tv_description)
            ivImage = view.findViewById(R.id.item_article_iv_image)
        }
    }

    /**
     * Хранилище представлений для рекламного блока.
     */
    inner class ViewHolderForNativeAd(view: View) : RecyclerView.ViewHolder(view) {
        val fl: FrameLayout

        init {
            fl = view as FrameLayout
            // The same unavInFeed view goes into every ad holder this adapter creates. A View can
            // have only one parent, so only one ad holder may hold it at a time.
            fl.addView(unavInFeed)
        }
    }

    /**
     * articles lives in the companion object, so every instance of this adapter reads the same
     * list. getItemCount returns articles.size + 1 to make room for the ad slot.
     */
    companion object {
        /**
         * Список для статей.
         */
        var articles = ArrayList<ItemArticle>()
    }
}
