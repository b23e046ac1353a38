/*
 * Builds per-country catalogues of suggested apps, grouped into sections that each carry an
 * optional heading and a list of UsefulApp entries. checkCountry matches a name case-insensitively
 * against the seven supported countries and returns a Result whose country is spelled exactly as
 * the switch in getAppsForCountry expects. getAppsForCountry then picks one private builder, which
 * reads labels through the Context given to the constructor. Each builder returns a list of
 * groups; each group is a list of HashMaps keyed by the strings getTitleKey and getAppsKey return.
 * Without a Context every builder returns null, so only checkCountry gives useful results.
 */
package com.ixririx.imerchant.Utils;

import android.content.Context;
import android.text.TextUtils;

import com.ixririx.imerchant.Model.UsefulApp;
import com.ixririx.imerchant.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Instances hold the supported-country list and an optional Context and cache nothing else. Every
 * getAppsForCountry call therefore builds new lists, maps and UsefulApp objects, and callers may
 * change what they receive without affecting later calls.
 */
public class UsefulAppUtils implements Serializable {
    /**
     * Supported names, in the exact spelling the switch in getAppsForCountry matches. checkCountry
     * returns entries from this list, so a country added or renamed here needs the same string as
     * a switch case, or its lookup falls through to null.
     */
    private ArrayList<String> countries;

    /**
     * Source of the string resources used for app labels and section headings. It is null after
     * the no-argument constructor, and then every build method returns null before touching
     * resources.
     */
    private Context context;

    /**
     * Leaves context null. checkCountry still works, but getAppsForCountry returns null even for a
     * listed country such as "India", because buildIndiaApps stops at its context check.
     */
    public UsefulAppUtils() {
        this.initCountries();
    }

    /**
     * The constructor getAppsForCountry needs for non-null results, since every builder calls
     * context.getResources() for labels and section titles.
     */
    public UsefulAppUtils(Context context) {
        this.context = context;
        this.initCountries();
    }

    /**
     * Key under which each section map stores its ArrayList of UsefulApp. The builders write the
     * literal "apps" directly rather than calling this method, so changing one without the other
     * makes readers miss the lists.
     */
    public String getAppsKey() {
        return "apps";
    }

    /**
     * Key for a section's heading. The builders also write this literal directly, and the stored
     * value is either a resolved string resource or null, so readers must handle a null heading.
     */
    public String getTitleKey() {
        return "title";
    }

    /**
     * Called by both constructors and always assigns a fresh list, so calling it again replaces
     * the entries rather than appending duplicates. The insertion order here is the order in which
     * checkCountry compares names.
     */
    private void initCountries() {
        countries = new ArrayList<>();
        countries.add("Malaysia");
        countries.add("Singapore");
        countries.add("India");
        countries.add("Thailand");
        countries.add("Mexico");
        countries.add("Egypt");
        countries.add("United Arab Emirates");
    }

    /**
     * Unlike the other builders, returns three groups holding three, three and one section maps.
     * For example, group 1 at position 2 is the map with a null title and four apps, and group 0
     * at position 1 also has a null title.
     */
    private ArrayList<ArrayList<HashMap<String, Object>>> buildMalaysiaApps() {
        // Returns null before any resource lookup; calling getResources() on a null context would
        // otherwise throw a NullPointerException.
        if (context == null) {
            return null;
        }

        ArrayList<ArrayList<HashMap<String, Object>>> appList = new ArrayList<>();

        // Each UsefulApp gets a label resolved from string resources, a package-style identifier
        // string and a drawable resource id. All are created again on every call.
        UsefulApp kaodim = new UsefulApp(context.getResources().getString(R.string.txt_app_kaodim),
                "com.kaodim.kaodimuserapp", R.drawable.ic_app_kaodim);
        UsefulApp servisHero = new UsefulApp(context.getResources().getString(R.string.txt_app_servis_hero),
                "com.servishero.consumer", R.drawable.ic_app_servishero);
        UsefulApp doctor2U = new UsefulApp(context.getResources().getString(R.string.txt_app_doctor2u),
                "my.doctor2u.client", R.drawable.ic_app_dr2u);
        UsefulApp theLorry = new UsefulApp(context.getResources().getString(R.string.txt_app_the_lorry),
                "com.thelorry.sam.consumerapp", R.drawable.ic_app_thelorry);
        UsefulApp carPut = new UsefulApp(context.getResources().getString(R.string.txt_app_carput),
                "com.manja.breakdownservice", R.drawable.ic_app_carput);
        UsefulApp eziPod = new UsefulApp(context.getResources().getString(R.string.txt_app_ezipod),
                "my.eziPOD.app.android", R.drawable.ic_app_ezipod);
        UsefulApp justLorry = new UsefulApp(context.getResources().getString(R.string.txt_app_just_lorry),
                "com.justsupplychain.justlorrymobile", R.drawable.ic_app_justlorry);
        UsefulApp speedHome = new UsefulApp(context.getResources().getString(R.string.txt_app_speedhome),
                "com.speedrent", R.drawable.ic_app_speedhome);
        UsefulApp happyFresh = new UsefulApp(context.getResources().getString(R.string.txt_app_happyfresh),
                "com.happyfresh.android", R.drawable.ic_app_happyfresh);
        UsefulApp honestBee = new UsefulApp(context.getResources().getString(R.string.txt_app_honestbee),
                "com.honestbee.consumer", R.drawable.ic_app_honestbee);
        UsefulApp jayaGrocer = new UsefulApp(context.getResources().getString(R.string.txt_app_jaya_grocer),
                "my.app.trendcell.com.jayagrocer", R.drawable.ic_app_jaya_grocer);
        UsefulApp tescoOnline = new UsefulApp(context.getResources().getString(R.string.txt_app_tesco_online),
                "my.tesco.groceries", R.drawable.ic_app_tesco);
        UsefulApp dahMakan = new UsefulApp(context.getResources().getString(R.string.txt_app_dahmakan),
                "com.app.makano", R.drawable.ic_app_dahmakan);
        UsefulApp foodPanda = new UsefulApp(context.getResources().getString(R.string.txt_app_foodpanda),
                "com.global.foodpanda.android", R.drawable.ic_app_foodpanda);
        UsefulApp grabFood = new UsefulApp(context.getResources().getString(R.string.txt_app_grabfood),
                "com.grabtaxi.passenger", R.drawable.ic_app_grabfood);
        UsefulApp mcdelivery = new UsefulApp(context.getResources().getString(R.string.txt_app_mc_delivery),
                "my.com.mcdonalds.delivery", R.drawable.ic_app_mcdelivery);
        UsefulApp lazada = new UsefulApp(context.getResources().getString(R.string.txt_app_lazada),
                "com.lazada.android", R.drawable.ic_app_lazada);
        UsefulApp aliexpress = new UsefulApp(context.getResources().getString(R.string.txt_app_aliexpress),
                "com.alibaba.aliexpresshd", R.drawable.ic_app_ali_express);
        UsefulApp carousell = new UsefulApp(context.getResources().getString(R.string.txt_app_carousell),
                "com.thecarousell.Carousell", R.drawable.ic_app_carousell);
        UsefulApp prestomall = new UsefulApp(context.getResources().getString(R.string.txt_app_presto_mall),
                "my.elevenstreet.app", R.drawable.ic_app_presto_mall);
        UsefulApp lelong = new UsefulApp(context.getResources().getString(R.string.txt_app_lelong),
                "com.lelong.buyer", R.drawable.ic_app_lelong);
        UsefulApp mudah = new UsefulApp(context.getResources().getString(R.string.txt_app_mudah),
                "com.mudah.my", R.drawable.ic_app_mudah);
        UsefulApp shopee = new UsefulApp(context.getResources().getString(R.string.txt_app_shopee),
                "com.shopee.my", R.drawable.ic_app_shopee);
        UsefulApp uniqlo = new UsefulApp(context.getResources().getString(R.string.txt_app_uniqlo),
                "com.uniqlo.my.catalogue", R.drawable.ic_app_uniqlo);
        UsefulApp zalora = new UsefulApp(context.getResources().getString(R.string.txt_app_zalora),
                "com.zalora.android", R.drawable.ic_app_zalora);
        UsefulApp eatigo = new UsefulApp(context.getResources().getString(R.string.txt_app_eatigo),
                "com.eatigo", R.drawable.ic_app_eatigo);
        UsefulApp fave = new UsefulApp(context.getResources().getString(R.string.txt_app_fave),
                "com.kfit.fave", R.drawable.ic_app_fave);
        UsefulApp offpeak = new UsefulApp(context.getResources().getString(R.string.txt_app_offpeak),
                "com.offpeak.android", R.drawable.ic_app_offpeak);


        // Each section follows one pattern: an ArrayList of apps in display order, wrapped in a
        // HashMap under "title" and "apps". The list order here is the order callers see.
        ArrayList<UsefulApp> serviceProviders = new ArrayList<>();
        serviceProviders.add(kaodim);
        serviceProviders.add(servisHero);
        serviceProviders.add(doctor2U);
        serviceProviders.add(theLorry);
        HashMap<String, Object> serviceProviderItem = new HashMap<>();
        serviceProviderItem.put("title", context.getResources().getString(R.string.txt_service_provider));
        serviceProviderItem.put("apps", serviceProviders);

        ArrayList<UsefulApp> onDemandBusiness = new ArrayList<>();
        onDemandBusiness.add(carPut);
        onDemandBusiness.add(eziPod);
        onDemandBusiness.add(justLorry);
        onDemandBusiness.add(speedHome);
        HashMap<String, Object> onDemandBusinessItem = new HashMap<>();
        // No heading for this section. A reader using getTitleKey gets null here, while the apps
        // list under "apps" still holds four entries.
        onDemandBusinessItem.put("title", null);
        onDemandBusinessItem.put("apps", onDemandBusiness);

        ArrayList<UsefulApp> groceries = new ArrayList<>();
        groceries.add(happyFresh);
        groceries.add(honestBee);
        groceries.add(jayaGrocer);
        groceries.add(tescoOnline);
        HashMap<String, Object> groceriesItem = new HashMap<>();
        groceriesItem.put("title", context.getResources().getString(R.string.txt_grocery));
        groceriesItem.put("apps", groceries);

        ArrayList<UsefulApp> foodDelivery = new ArrayList<>();
        foodDelivery.add(dahMakan);
        foodDelivery.add(foodPanda);
        foodDelivery.add(grabFood);
        foodDelivery.add(mcdelivery);
        HashMap<String, Object> foodDeliveryItem = new HashMap<>();
        foodDeliveryItem.put("title", context.getResources().getString(R.string.txt_food_delivery));
        foodDeliveryItem.put("apps", foodDelivery);

        ArrayList<UsefulApp> shoppingAndDeals = new ArrayList<>();
        shoppingAndDeals.add(lazada);
        shoppingAndDeals.add(aliexpress);
        shoppingAndDeals.add(carousell);
        shoppingAndDeals.add(prestomall);
        HashMap<String, Object> shoppingAndDealsItem = new HashMap<>();
        shoppingAndDealsItem.put("title", context.getResources().getString(R.string.txt_shopping_and_deals));
        shoppingAndDealsItem.put("apps", shoppingAndDeals);

        ArrayList<UsefulApp> moreMalaysianApps01 = new ArrayList<>();
        moreMalaysianApps01.add(lelong);
        moreMalaysianApps01.add(mudah);
        moreMalaysianApps01.add(shopee);
        moreMalaysianApps01.add(uniqlo);
        HashMap<String, Object> moreMalaysianApps01Item = new HashMap<>();
        // Second section in this builder with a null heading; it sits at the end of group 1.
        moreMalaysianApps01Item.put("title", null);
        moreMalaysianApps01Item.put("apps", moreMalaysianApps01);

        ArrayList<UsefulApp> moreMalaysianApps02 = new ArrayList<>();
        moreMalaysianApps02.add(zalora);
        moreMalaysianApps02.add(eatigo);
        moreMalaysianApps02.add(fave);
        moreMalaysianApps02.add(offpeak);
        HashMap<String, Object> moreMalaysianApps02Item = new HashMap<>();
        // Reuses the same heading resource as shoppingAndDealsItem, so two sections in the result
        // show the same title text.
        moreMalaysianApps02Item.put("title", context.getResources().getString(R.string.txt_shopping_and_deals));
        moreMalaysianApps02Item.put("apps", moreMalaysianApps02);

        // The order in which maps are added sets the section order within a group, and the order
        // of the appList.add calls below sets the group order. A caller indexing group 0 gets
        // service providers, the untitled section, then groceries.
        ArrayList<HashMap<String, Object>> appListPart01 = new ArrayList<>();
        appListPart01.add(serviceProviderItem);
        appListPart01.add(onDemandBusinessItem);
        appListPart01.add(groceriesItem);

        ArrayList<HashMap<String, Object>> appListPart02 = new ArrayList<>();
        appListPart02.add(foodDeliveryItem);
        appListPart02.add(shoppingAndDealsItem);
        appListPart02.add(moreMalaysianApps01Item);

        ArrayList<HashMap<String, Object>> appListPart03 = new ArrayList<>();
        // The only group holding a single section; code that assumes three sections per group
        // would run past its end.
        appListPart03.add(moreMalaysianApps02Item);

        appList.add(appListPart01);
        appList.add(appListPart02);
        appList.add(appListPart03);

        // For this country the outer list always has size three when context is non-null.
        return appList;
    }

    /**
     * Returns one group of three sections: service providers with four apps, groceries with three
     * and food delivery with four. It returns null when context is null.
     */
    private ArrayList<ArrayList<HashMap<String, Object>>> buildSingaporeApps() {
        if (context == null) {
            return null;
        }

        ArrayList<ArrayList<HashMap<String, Object>>> appList = new ArrayList<>();

        UsefulApp sendHelper = new UsefulApp(context.getResources().getString(R.string.txt_app_sendhelper),
                "com.SendHelper.main", R.drawable.ic_app_sendhelper);
        UsefulApp kaodim = new UsefulApp(context.getResources().getString(R.string.txt_app_kaodim),
                "com.kaodim.kaodimuserapp", R.drawable.ic_app_kaodim);
        UsefulApp servisHero = new UsefulApp(context.getResources().getString(R.string.txt_app_servis_hero),
                "com.servishero.consumer", R.drawable.ic_app_servishero);
        UsefulApp lalamove = new UsefulApp(context.getResources().getString(R.string.txt_app_lalamove),
                "hk.easyvan.app.client", R.drawable.ic_app_lalamove);
        UsefulApp chosenGiant = new UsefulApp(context.getResources().getString(R.string.txt_app_giant),
                "com.vi8e.giant", R.drawable.ic_app_giant);
        // Built but not listed
        new UsefulApp(context.getResources().getString(R.string.txt_app_redmart),
                "com.redmart.redmart", R.drawable.ic_app_redmart);
        UsefulApp fairPrice = new UsefulApp(context.getResources().getString(R.string.txt_app_fairprice),
                "com.fairprice.mcomapp", R.drawable.ic_app_fairprice);
        UsefulApp honestBee = new UsefulApp(context.getResources().getString(R.string.txt_app_honestbee),
                "com.honestbee.consumer", R.drawable.ic_app_honestbee);
        UsefulApp grabFood = new UsefulApp(context.getResources().getString(R.string.txt_app_grabfood),
                "com.grabtaxi.passenger", R.drawable.ic_app_grabfood);
        UsefulApp deliveroo = new UsefulApp(context.getResources().getString(R.string.txt_app_deliveroo),
                "com.deliveroo.orderapp", R.drawable.ic_app_deliveroo);
        UsefulApp chope = new UsefulApp(context.getResources().getString(R.string.txt_app_chope),
                "com.chope.gui", R.drawable.ic_app_chope);
        UsefulApp burpple = new UsefulApp(context.getResources().getString(R.string.txt_app_burpple),
                "com.burpple.app", R.drawable.ic_app_burpple);

        ArrayList<UsefulApp> serviceProviders = new ArrayList<>();
        serviceProviders.add(sendHelper);
        serviceProviders.add(kaodim);
        serviceProviders.add(servisHero);
        serviceProviders.add(lalamove);
        HashMap<String, Object> serviceProviderItem = new HashMap<>();
        serviceProviderItem.put("title", context.getResources().getString(R.string.txt_service_provider));
        serviceProviderItem.put("apps", serviceProviders);

        // Only three grocery entries. Every other builder's grocery section has four, so readers
        // must not assume a fixed section size.
        ArrayList<UsefulApp> groceries = new ArrayList<>();
        groceries.add(chosenGiant);
        groceries.add(fairPrice);
        groceries.add(honestBee);
        HashMap<String, Object> groceriesItem = new HashMap<>();
        groceriesItem.put("title", context.getResources().getString(R.string.txt_grocery));
        groceriesItem.put("apps", groceries);

        ArrayList<UsefulApp> foodDelivery = new ArrayList<>();
        foodDelivery.add(grabFood);
        foodDelivery.add(deliveroo);
        foodDelivery.add(chope);
        foodDelivery.add(burpple);
        HashMap<String, Object> foodDeliveryItem = new HashMap<>();
        foodDeliveryItem.put("title", context.getResources().getString(R.string.txt_food_delivery));
        foodDeliveryItem.put("apps", foodDelivery);

        ArrayList<HashMap<String, Object>> appListPart01 = new ArrayList<>();
        appListPart01.add(serviceProviderItem);
        appListPart01.add(groceriesItem);
        appListPart01.add(foodDeliveryItem);

        // A single group, so callers reading index 0 get every section for this country.
        appList.add(appListPart01);

        return appList;
    }

    /**
     * Returns one group of three sections with four apps each: service providers, groceries and
     * food delivery, in that order. It returns null when context is null.
     */
    private ArrayList<ArrayList<HashMap<String, Object>>> buildIndiaApps() {
        if (context == null) {
            return null;
        }

        ArrayList<ArrayList<HashMap<String, Object>>> appList = new ArrayList<>();

        UsefulApp urbanClap = new UsefulApp(context.getResources().getString(R.string.txt_app_urbanclap),
                "com.urbanclap.urbanclap", R.drawable.ic_app_urbanclap);
        UsefulApp houseJoy = new UsefulApp(context.getResources().getString(R.string.txt_app_housejoy),
                "com.housejoy.consumer.activity", R.drawable.ic_app_housejoy);
        UsefulApp jobOy = new UsefulApp(context.getResources().getString(R.string.txt_app_joboy),
                "com.serville.joboy", R.drawable.ic_app_joboy);
        UsefulApp cheeppCare = new UsefulApp(context.getResources().getString(R.string.txt_app_cheep),
                "com.cheeppro", R.drawable.ic_app_cheepcare);
        UsefulApp bigbasket = new UsefulApp(context.getResources().getString(R.string.txt_app_big_basket),
                "com.bigbasket.mobileapp", R.drawable.ic_app_bigbasket);
        UsefulApp grofers = new UsefulApp(context.getResources().getString(R.string.txt_app_grofers),
                "com.grofers.customerapp", R.drawable.ic_app_grofers);
        UsefulApp natureBasket = new UsefulApp(context.getResources().getString(R.string.txt_app_nature_basket),
                "com.godrej.naturesbasketltd", R.drawable.ic_app_naturebasket);
        UsefulApp amazonPrimeNow = new UsefulApp(context.getResources().getString(R.string.txt_app_amazon_prime_now),
                "com.amazon.anow", R.drawable.ic_app_primenow);
        UsefulApp swiggy = new UsefulApp(context.getResources().getString(R.string.txt_app_swiggy),
                "in.swiggy.android", R.drawable.ic_app_swiggy);
        // Uses the same label resource as the entry in buildUaeApps, but a different identifier
        // and drawable.
        UsefulApp zomatoOrdering = new UsefulApp(context.getResources().getString(R.string.txt_app_zomoto),
                "com.application.zomato.ordering", R.drawable.ic_app_zomato_ordering);
        UsefulApp uberEat = new UsefulApp(context.getResources().getString(R.string.txt_app_urber_eat),
                "com.ubercab.eats", R.drawable.ic_app_ubereat);
        UsefulApp foodPanda = new UsefulApp(context.getResources().getString(R.string.txt_app_foodpanda),
                "com.global.foodpanda.android", R.drawable.ic_app_foodpanda);

        ArrayList<UsefulApp> serviceProviders = new ArrayList<>();
        serviceProviders.add(urbanClap);
        serviceProviders.add(houseJoy);
        serviceProviders.add(jobOy);
        serviceProviders.add(cheeppCare);
        HashMap<String, Object> serviceProviderItem = new HashMap<>();
        serviceProviderItem.put("title", context.getResources().getString(R.string.txt_service_provider));
        serviceProviderItem.put("apps", serviceProviders);

        ArrayList<UsefulApp> groceries = new ArrayList<>();
        groceries.add(bigbasket);
        groceries.add(grofers);
        groceries.add(natureBasket);
        groceries.add(amazonPrimeNow);
        HashMap<String, Object> groceriesItem = new HashMap<>();
        groceriesItem.put("title", context.getResources().getString(R.string.txt_grocery));
        groceriesItem.put("apps", groceries);

        ArrayList<UsefulApp> foodDelivery = new ArrayList<>();
        foodDelivery.add(swiggy);
        foodDelivery.add(zomatoOrdering);
        foodDelivery.add(uberEat);
        foodDelivery.add(foodPanda);
        HashMap<String, Object> foodDeliveryItem = new HashMap<>();
        foodDeliveryItem.put("title", context.getResources().getString(R.string.txt_food_delivery));
        foodDeliveryItem.put("apps", foodDelivery);

        // Section order matches the other single-group builders: service providers, groceries,
        // food delivery.
        ArrayList<HashMap<String, Object>> appListPart01 = new ArrayList<>();
        appListPart01.add(serviceProviderItem);
        appListPart01.add(groceriesItem);
        appListPart01.add(foodDeliveryItem);

        appList.add(appListPart01);

        return appList;
    }

    /**
     * Returns one group of three titled sections with four apps each. It returns null when context
     * is null.
     */
    private ArrayList<ArrayList<HashMap<String, Object>>> buildThailandApps() {
        if (context == null) {
            return null;
        }

        ArrayList<ArrayList<HashMap<String, Object>>> appList = new ArrayList<>();

        UsefulApp servisHero = new UsefulApp(context.getResources().getString(R.string.txt_app_servis_hero),
                "com.servishero.consumer", R.drawable.ic_app_servishero);
        UsefulApp ayasan = new UsefulApp(context.getResources().getString(R.string.txt_app_ayasan),
                "com.ayasan.yoda.android", R.drawable.ic_app_ayasan);
        UsefulApp seekster = new UsefulApp(context.getResources().getString(R.string.txt_app_seekster),
                "co.seekster.android.seeker.production", R.drawable.ic_app_seekster);
        UsefulApp fixzy = new UsefulApp(context.getResources().getString(R.string.txt_app_fixzy),
                "com.fixzy.beta", R.drawable.ic_app_fixzy);
        UsefulApp tops = new UsefulApp(context.getResources().getString(R.string.txt_app_tops),
                "com.iplus.tops", R.drawable.ic_app_tops);
        UsefulApp tescoLotus = new UsefulApp(context.getResources().getString(R.string.txt_app_tesco_lotus),
                "com.tdsinteractive.tescolotus", R.drawable.ic_app_tescolotus);
        UsefulApp bigc = new UsefulApp(context.getResources().getString(R.string.txt_app_big_c),
                "com.bigc.bigcapp", R.drawable.ic_app_bigc);
        UsefulApp happyFresh = new UsefulApp(context.getResources().getString(R.string.txt_app_happyfresh),
                "com.happyfresh.android", R.drawable.ic_app_happyfresh);
        UsefulApp foodPanda = new UsefulApp(context.getResources().getString(R.string.txt_app_foodpanda),
                "com.global.foodpanda.android", R.drawable.ic_app_foodpanda);
        UsefulApp lineMan = new UsefulApp(context.getResources().getString(R.string.txt_app_line_man),
                "com.linecorp.linemanth", R.drawable.ic_app_lineman);
        UsefulApp wongnai = new UsefulApp(context.getResources().getString(R.string.txt_app_wongnai),
                "com.wongnai.android", R.drawable.ic_app_wongnai);
        // Shares its identifier string with the grabFood entries in buildMalaysiaApps and
        // buildSingaporeApps, but uses its own label resource and drawable.
        UsefulApp grab = new UsefulApp(context.getResources().getString(R.string.txt_app_grab),
                "com.grabtaxi.passenger", R.drawable.ic_app_grab);

        ArrayList<UsefulApp> serviceProviders = new ArrayList<>();
        serviceProviders.add(servisHero);
        serviceProviders.add(ayasan);
        serviceProviders.add(seekster);
        serviceProviders.add(fixzy);
        HashMap<String, Object> serviceProviderItem = new HashMap<>();
        serviceProviderItem.put("title", context.getResources().getString(R.string.txt_service_provider));
        serviceProviderItem.put("apps", serviceProviders);

        ArrayList<UsefulApp> groceries = new ArrayList<>();
        groceries.add(tops);
        groceries.add(tescoLotus);
        groceries.add(bigc);
        groceries.add(happyFresh);
        HashMap<String, Object> groceriesItem = new HashMap<>();
        groceriesItem.put("title", context.getResources().getString(R.string.txt_grocery));
        groceriesItem.put("apps", groceries);

        ArrayList<UsefulApp> foodDelivery = new ArrayList<>();
        foodDelivery.add(foodPanda);
        foodDelivery.add(lineMan);
        foodDelivery.add(wongnai);
        foodDelivery.add(grab);
        HashMap<String, Object> foodDeliveryItem = new HashMap<>();
        foodDeliveryItem.put("title", context.getResources().getString(R.string.txt_food_delivery));
        foodDeliveryItem.put("apps", foodDelivery);

        // Same three-section layout as buildIndiaApps, so index-based readers see service
        // providers at 0, groceries at 1 and food delivery at 2.
        ArrayList<HashMap<String, Object>> appListPart01 = new ArrayList<>();
        appListPart01.add(serviceProviderItem);
        appListPart01.add(groceriesItem);
        appListPart01.add(foodDeliveryItem);

        appList.add(appListPart01);

        return appList;
    }

    /**
     * Returns one group of three titled sections with four apps each. It returns null when context
     * is null.
     */
    private ArrayList<ArrayList<HashMap<String, Object>>> buildMexicoApps() {
        if (context == null) {
            return null;
        }

        ArrayList<ArrayList<HashMap<String, Object>>> appList = new ArrayList<>();

        UsefulApp homely = new UsefulApp(context.getResources().getString(R.string.txt_app_homely),
                "com.luillox.jelpmi", R.drawable.ic_app_homely);
        UsefulApp ayfix = new UsefulApp(context.getResources().getString(R.string.txt_app_ay_fix),
                "com.ayfix.app_89464_98892", R.drawable.ic_app_ayfix);
        UsefulApp iguanafix = new UsefulApp(context.getResources().getString(R.string.txt_app_iguana_fix),
                "com.marb.iguana", R.drawable.ic_app_iguanafix);
        UsefulApp jelp = new UsefulApp(context.getResources().getString(R.string.txt_app_jelp),
                "com.jelp.jelpmobile", R.drawable.ic_app_jelp);
        UsefulApp instacart = new UsefulApp(context.getResources().getString(R.string.txt_app_instacart),
                "com.instacart.client", R.drawable.ic_app_instacart);
        UsefulApp cornerShop = new UsefulApp(context.getResources().getString(R.string.txt_app_cornershop),
                "com.cornershopapp.android", R.drawable.ic_app_cornershop);
        UsefulApp walmartMexico = new UsefulApp(context.getResources().getString(R.string.txt_app_walmart_mexico),
                "com.walmart.mg", R.drawable.ic_app_walmartmexico);
        UsefulApp samsClubMexico = new UsefulApp(context.getResources().getString(R.string.txt_app_sam_club),
                "air.SamsClubMexico", R.drawable.ic_app_samclub);
        UsefulApp iFood = new UsefulApp(context.getResources().getString(R.string.txt_app_ifood),
                "br.com.brainweb.ifood", R.drawable.ic_app_ifood);
        UsefulApp rappiFoodDelivery = new UsefulApp(context.getResources().getString(R.string.txt_app_rappi),
                "com.grability.rappi", R.drawable.ic_app_rappi);
        // Identical in label, identifier and drawable to the entry built in buildIndiaApps.
        // Instances are not shared between builders.
        UsefulApp uberEat = new UsefulApp(context.getResources().getString(R.string.txt_app_urber_eat),
                "com.ubercab.eats", R.drawable.ic_app_ubereat);
        UsefulApp sinDelantalFoodDelivery = new UsefulApp(context.getResources().getString(R.string.txt_app_sin_delantal),
                "mx.sindelantal.app", R.drawable.ic_app_sindelantal);

        ArrayList<UsefulApp> serviceProviders = new ArrayList<>();
        serviceProviders.add(homely);
        serviceProviders.add(ayfix);
        serviceProviders.add(iguanafix);
        serviceProviders.add(jelp);
        HashMap<String, Object> serviceProviderItem = new HashMap<>();
        serviceProviderItem.put("title", context.getResources().getString(R.string.txt_service_provider));
        serviceProviderItem.put("apps", serviceProviders);

        ArrayList<UsefulApp> groceries = new ArrayList<>();
        groceries.add(instacart);
        groceries.add(cornerShop);
        groceries.add(walmartMexico);
        groceries.add(samsClubMexico);
        HashMap<String, Object> groceriesItem = new HashMap<>();
        groceriesItem.put("title", context.getResources().getString(R.string.txt_grocery));
        groceriesItem.put("apps", groceries);

        ArrayList<UsefulApp> foodDelivery = new ArrayList<>();
        foodDelivery.add(iFood);
        foodDelivery.add(rappiFoodDelivery);
        foodDelivery.add(uberEat);
        foodDelivery.add(sinDelantalFoodDelivery);
        HashMap<String, Object> foodDeliveryItem = new HashMap<>();
        foodDeliveryItem.put("title", context.getResources().getString(R.string.txt_food_delivery));
        foodDeliveryItem.put("apps", foodDelivery);

        // Single group in the fixed service, grocery, food order.
        ArrayList<HashMap<String, Object>> appListPart01 = new ArrayList<>();
        appListPart01.add(serviceProviderItem);
        appListPart01.add(groceriesItem);
        appListPart01.add(foodDeliveryItem);

        appList.add(appListPart01);

        return appList;
    }

    /**
     * Returns one group of three titled sections with four apps each. It returns null when context
     * is null.
     */
    private ArrayList<ArrayList<HashMap<String, Object>>> buildEgyptApps() {
        if (context == null) {
            return null;
        }

        ArrayList<ArrayList<HashMap<String, Object>>> appList = new ArrayList<>();

        UsefulApp fixawy = new UsefulApp(context.getResources().getString(R.string.txt_app_fixawy),
                "com.foksart.fixawyBeta", R.drawable.ic_app_fixawy);
        UsefulApp kazzeemHomeCleaning = new UsefulApp(context.getResources().getString(R.string.txt_app_kazzeem_home_cleaning),
                "com.orgon.kazzeem.customer", R.drawable.ic_app_kazzeem);
        UsefulApp hotLineEgypt = new UsefulApp(context.getResources().getString(R.string.txt_app_hotline_egypt),
                "com.nazzelha.hle", R.drawable.ic_app_hotline);
        UsefulApp vezeeta = new UsefulApp(context.getResources().getString(R.string.txt_app_vezeeta),
                "com.ionicframework.vezeetapatientsmobile694843", R.drawable.ic_app_vezeeta);
        UsefulApp goodsmart = new UsefulApp(context.getResources().getString(R.string.txt_app_goodsmart),
                "hussein.apps.talabaty", R.drawable.ic_app_goodsmart);
        UsefulApp weelo = new UsefulApp(context.getResources().getString(R.string.txt_app_weelo),
                "com.WeeloApp.Weelo", R.drawable.ic_app_weelo);
        // Same label and identifier as the entry in buildUaeApps, but with a different drawable,
        // so the two countries show different icons for it.
        UsefulApp instashop = new UsefulApp(context.getResources().getString(R.string.txt_app_instashop),
                "com.stedor.instashop", R.drawable.ic_app_instashop);
        UsefulApp theGroceryShop = new UsefulApp(context.getResources().getString(R.string.txt_app_the_grocery_shop),
                "thegroceryshop.com", R.drawable.ic_app_groceryshop);
        UsefulApp otlob = new UsefulApp(context.getResources().getString(R.string.txt_app_otlob),
                "otlob.UI", R.drawable.ic_app_otlob);
        UsefulApp akelni = new UsefulApp(context.getResources().getString(R.string.txt_app_akelni),
                "com.akelnifood.delivery", R.drawable.ic_app_alkelni);
        UsefulApp gourmetegypt = new UsefulApp(context.getResources().getString(R.string.txt_app_gourmet_egypt),
                "com.bravvura.gourmetegypt", R.drawable.ic_app_gourmetegypt);
        UsefulApp elmenus = new UsefulApp(context.getResources().getString(R.string.txt_app_elmenus),
                "com.elmenus.app", R.drawable.ic_app_elmenus);

        ArrayList<UsefulApp> serviceProviders = new ArrayList<>();
        serviceProviders.add(fixawy);
        serviceProviders.add(kazzeemHomeCleaning);
        serviceProviders.add(hotLineEgypt);
        serviceProviders.add(vezeeta);
        HashMap<String, Object> serviceProviderItem = new HashMap<>();
        serviceProviderItem.put("title", context.getResources().getString(R.string.txt_service_provider));
        serviceProviderItem.put("apps", serviceProviders);

        ArrayList<UsefulApp> groceries = new ArrayList<>();
        groceries.add(goodsmart);
        groceries.add(weelo);
        groceries.add(instashop);
        groceries.add(theGroceryShop);
        HashMap<String, Object> groceriesItem = new HashMap<>();
        groceriesItem.put("title", context.getResources().getString(R.string.txt_grocery));
        groceriesItem.put("apps", groceries);

        ArrayList<UsefulApp> foodDelivery = new ArrayList<>();
        foodDelivery.add(otlob);
        foodDelivery.add(akelni);
        foodDelivery.add(gourmetegypt);
        foodDelivery.add(elmenus);
        HashMap<String, Object> foodDeliveryItem = new HashMap<>();
        foodDeliveryItem.put("title", context.getResources().getString(R.string.txt_food_delivery));
        foodDeliveryItem.put("apps", foodDelivery);

        // Single group in the fixed service, grocery, food order.
        ArrayList<HashMap<String, Object>> appListPart01 = new ArrayList<>();
        appListPart01.add(serviceProviderItem);
        appListPart01.add(groceriesItem);
        appListPart01.add(foodDeliveryItem);

        appList.add(appListPart01);

        return appList;
    }

    /**
     * Returns one group of three sections: service providers with three apps, groceries with four
     * and food delivery with four. It returns null when context is null.
     */
    private ArrayList<ArrayList<HashMap<String, Object>>> buildUaeApps() {
        if (context == null) {
            return null;
        }

        ArrayList<ArrayList<HashMap<String, Object>>> appList = new ArrayList<>();

        UsefulApp mrusta = new UsefulApp(context.getResources().getString(R.string.txt_app_mr_usta),
                "com.mrusta", R.drawable.ic_app_usta);
        UsefulApp justmop = new UsefulApp(context.getResources().getString(R.string.txt_app_justmop),
                "com.mobile.justmop", R.drawable.ic_app_justmop);
        UsefulApp helpbit = new UsefulApp(context.getResources().getString(R.string.txt_app_helpbit),
                "com.helpbit.helpbit", R.drawable.ic_app_helpbit);
        // Built but not listed
        new UsefulApp(context.getResources().getString(R.string.txt_app_clikat),
                "com.codebrew.clikat", R.drawable.ic_app_clikat);
        // Same label resource and identifier as the Egypt entry, paired with a separate drawable.
        UsefulApp instashop = new UsefulApp(context.getResources().getString(R.string.txt_app_instashop),
                "com.stedor.instashop", R.drawable.ic_app_instashop_uae);
        UsefulApp trolley = new UsefulApp(context.getResources().getString(R.string.txt_app_trolley),
                "trolley.ae", R.drawable.ic_app_trolley);
        UsefulApp elgrocer = new UsefulApp(context.getResources().getString(R.string.txt_app_el_grocer),
                "com.el_grocer.shopper", R.drawable.ic_app_elgrocer);
        UsefulApp maf = new UsefulApp(context.getResources().getString(R.string.txt_app_maf_carrefour),
                "com.aswat.carrefouruae", R.drawable.ic_app_carrefour);
        UsefulApp talabat = new UsefulApp(context.getResources().getString(R.string.txt_app_talabat),
                "com.talabat", R.drawable.ic_app_talabat);
        UsefulApp deliveroo = new UsefulApp(context.getResources().getString(R.string.txt_app_deliveroo),
                "com.deliveroo.orderapp", R.drawable.ic_app_deliveroo);
        UsefulApp eatCleanMe = new UsefulApp(context.getResources().getString(R.string.txt_app_eat_clean_me),
                "com.eatcleanme.app", R.drawable.ic_app_eatclean);
        // Shares its label resource with an entry in buildIndiaApps, but both the identifier and
        // the drawable differ.
        UsefulApp zomato = new UsefulApp(context.getResources().getString(R.string.txt_app_zomoto),
                "com.application.zomato", R.drawable.ic_app_zomato);

        // Three service providers here, one fewer than most other countries.
        ArrayList<UsefulApp> serviceProviders = new ArrayList<>();
        serviceProviders.add(mrusta);
        serviceProviders.add(justmop);
        serviceProviders.add(helpbit);
        HashMap<String, Object> serviceProviderItem = new HashMap<>();
        serviceProviderItem.put("title", context.getResources().getString(R.string.txt_service_provider));
        serviceProviderItem.put("apps", serviceProviders);

        ArrayList<UsefulApp> groceries = new ArrayList<>();
        groceries.add(instashop);
        groceries.add(trolley);
        groceries.add(elgrocer);
        groceries.add(maf);
        HashMap<String, Object> groceriesItem = new HashMap<>();
        groceriesItem.put("title", context.getResources().getString(R.string.txt_grocery));
        groceriesItem.put("apps", groceries);

        ArrayList<UsefulApp> foodDelivery = new ArrayList<>();
        foodDelivery.add(talabat);
        foodDelivery.add(deliveroo);
        foodDelivery.add(eatCleanMe);
        foodDelivery.add(zomato);
        HashMap<String, Object> foodDeliveryItem = new HashMap<>();
        foodDeliveryItem.put("title", context.getResources().getString(R.string.txt_food_delivery));
        foodDeliveryItem.put("apps", foodDelivery);

        // Single group in the fixed service, grocery, food order.
        ArrayList<HashMap<String, Object>> appListPart01 = new ArrayList<>();
        appListPart01.add(serviceProviderItem);
        appListPart01.add(groceriesItem);
        appListPart01.add(foodDeliveryItem);

        appList.add(appListPart01);

        return appList;
    }

    /**
     * Returns null for null or empty input, for a name that matches no case exactly, or when
     * context is null. Otherwise it returns a freshly built catalogue; for example "Malaysia"
     * yields an outer list of size three and "Egypt" one of size one.
     */
    public ArrayList<ArrayList<HashMap<String, Object>>> getAppsForCountry(String country) {
        // TextUtils.isEmpty is true for null and for zero-length strings. It must run before the
        // switch, because switching on a null String throws a NullPointerException.
        if (TextUtils.isEmpty(country)) {
            return null;
        }

        // A String switch compares with equals, so matching is case-sensitive. "malaysia" returns
        // null; checkCountry hands back "Malaysia" for it.
        switch (country) {
            case "Malaysia":
                return buildMalaysiaApps();

            case "Singapore":
                return buildSingaporeApps();

            case "India":
                return buildIndiaApps();

            case "Thailand":
                return buildThailandApps();

            case "Mexico":
                return buildMexicoApps();

            case "Egypt":
                return buildEgyptApps();

            case "United Arab Emirates":
                return buildUaeApps();
        }

        // Reached only when no case matched, such as "Japan" or "SINGAPORE".
        return null;
    }

    /**
     * Always returns a non-null Result. Example: "SINGAPORE" fails against "Malaysia" at index 0,
     * matches "Singapore" at index 1, and returns found true with country "Singapore". For
     * "Japan", all seven entries fail and found stays false.
     */
    public Result checkCountry(String country) {
        // Null or empty input returns a Result still at its field defaults: found false and
        // country unchanged from its initializer.
        if (TextUtils.isEmpty(country)) {
            return new Result();
        }

        // Both constructors fill countries through initCountries before any method can run.
        if (this.countries != null) {
            // Created before the loop with found false, so a scan with no match returns that state
            // unchanged.
            Result result = new Result();
            // A linear scan over the list in initCountries order. The first name that compares
            // equal ignoring case wins.
            for (int idx = 0; idx < countries.size(); idx++) {
                // Case-insensitive, unlike getAppsForCountry. The stored country is the list
                // entry, so it can be passed on to getAppsForCountry.
                if (country.equalsIgnoreCase(countries.get(idx))) {
                    // found and country are set together, so getFound returning true means
                    // getCountry holds a list entry.
                    result.setFound(true);
                    // For example, input "united arab emirates" stores "United Arab Emirates",
                    // spaces and capitals included.
                    result.setCountry(countries.get(idx));
                    // Stops the scan once a match is stored; the list has no duplicate names, so
                    // later entries could not match anyway.
                    break;
                }
            }
            return result;
        } else {
            new UsefulAppUtils();
            return this.checkCountry(country);
        }
    }

    /**
     * An inner (non-static) class, so each Result is tied to the UsefulAppUtils that created it,
     * and outside code needs an enclosing instance to construct one. checkCountry fills it through
     * its setters.
     */
    public class Result implements Serializable {
        /**
         * Stays false unless checkCountry finds a matching name.
         */
        private boolean found = false;
        /**
         * Keeps this initial value whenever nothing matched, so callers should test getFound
         * before using getCountry.
         */
        private String country = "";

        /**
         * checkCountry only ever passes true here, and only together with setCountry.
         */
        public void setFound(boolean value) {
            this.found = value;
        }

        /**
         * The test callers make before trusting getCountry.
         */
        public boolean getFound() {
            return this.found;
        }

        /**
         * Holds the canonical name from the country list when found, not the caller's spelling.
         */
        public String getCountry() {
            return country;
        }

        /**
         * checkCountry always passes an element of the countries list here, never the caller's
         * input string.
         */
        public void setCountry(String country) {
            this.country = country;
        }
    }
}
