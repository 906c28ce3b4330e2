package com.cynoto.toweb.utils

import android.content.Context

import com.cynoto.toweb.adapters.AdapterRecyclerViewFeedLinks
import com.cynoto.toweb.items.ItemSite

object UtilDataBase {

    const val PRIVACY_POLICY = "https://browser-vendor.example/storage/privacy_policy.html"

    fun getFrequentlyVisitedSites (context: Context?): ArrayList<ItemSite>{

        // Получаем сохраненные количество отображаемых сайтов
        var numberReserved=UtilDataPreferences.linksPopularSites (context!!,null).size

        // Возвращаем данный массив(сортированных по количеству посещений сайтов)
        var list=ArrayList<ItemSite>()

        // Получаем историю сайтов
        val arrayListSites=UtilDataPreferences.historySites(context,null)

        // Удаляем некорректнные данные с пустым заголовком в переменной site.title
        var i=0
        while (i< arrayListSites.size){
            if (arrayListSites[i].title.isEmpty()){
                arrayListSites.removeAt(i)
            } else{
                ++i
            }
        }

        // Имеющийся массив распределяем на новый массив от самого часто посещаемого
        // к самому редкому
        while (arrayListSites.size>0) {

            // ищем один самый часто посещаемый сайт
            var indexMax = 0
            for (j in 0 until arrayListSites.size) {
                // сравниваем  количество посещений
                if (UtilDataPreferences.getAmountVisitedOfURL(context, arrayListSites[j].url) >
                        UtilDataPreferences.getAmountVisitedOfURL(context, arrayListSites[indexMax].url))
                    indexMax = j
            }

            // Добавляем в массив самых часто посещаемых сайтов
            list.add(arrayListSites.removeAt(indexMax))
        }

        // Определяем количество колонок для этого устройства
        var exactNumberForThisDevice = AdapterRecyclerViewFeedLinks.getSpanCountForGridLayoutManager(context)

        // Если зарезервированных ссылок нет, показываем два полных ряда
        if (numberReserved==0) {
            exactNumberForThisDevice *= 2
        }
        // иначе дополняем неполный ряд зарезервированных ссылок и добавляем ещё один ряд
        else if (numberReserved>=exactNumberForThisDevice){
            numberReserved %= exactNumberForThisDevice
            if (numberReserved!=0) {
                exactNumberForThisDevice = exactNumberForThisDevice*2-numberReserved
            }
        }
        else {
            exactNumberForThisDevice = exactNumberForThisDevice*2-numberReserved
        }

        // удаляем лишнее и выходим
        while(list.size>exactNumberForThisDevice){
            list.removeAt(list.size-1)
        }
        return list
    }
}
