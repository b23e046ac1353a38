/*
 * Converts fixed English labels into display text taken from the app's string resources: one
 * method handles shop and listing categories (plus a few status and field labels), and the other
 * handles country names. Each method trims its input and compares it, ignoring case, against a
 * long if/else-if chain of literal labels. The first label that is equal returns the string
 * resource paired with that branch, resolved through the Context the caller passes. Text that
 * equals no label is returned trimmed but otherwise unchanged, so unknown input passes through
 * as-is instead of turning into null. The two methods are independent, share no state and need no
 * setup or call order.
 */
package com.ixririx.imerchant.Utils;

import android.content.Context;

import com.ixririx.imerchant.R;

/**
 * Holds only static methods and no fields, so nothing is cached between calls. Each call repeats
 * the trim and the comparisons, and each result depends only on the input text and on the
 * resources the supplied Context resolves at that moment. A call made with a Context whose
 * configuration has changed returns text for the new configuration. A String that an earlier call
 * returned stays in the language it was read in; callers that keep such values must call again to
 * refresh them.
 */
public class TranslationUtils {
    /**
     * Maps a category label to its translated display text. Matching ignores surrounding
     * whitespace and letter case but nothing else, so inner spacing, punctuation such as '&' and
     * '/', and spelling must equal one of the literals below. Example: " food & beverage " trims
     * to "food & beverage", equals "Food & Beverage" ignoring case, and returns the text of
     * R.string.txt_food_and_beverage. A label with no branch, such as "Bakery", comes back as
     * "Bakery".
     */
    public static String translateCategory(Context context,String category){
        // trim() removes leading and trailing characters whose code is at most U+0020, such as
        // spaces, tabs and newlines, so "\tMall\n" becomes "Mall". A non-breaking space (U+00A0)
        // is above that range and is not removed, so the label misses every branch. A null
        // category throws NullPointerException here, before any comparison. An empty or all-blank
        // label becomes "" and falls through to the final return as "".
        String categoryTrimmed = category.trim();
        // Every test uses equalsIgnoreCase on the whole trimmed string, so a label must match from
        // its first to its last character; there is no prefix or substring matching. The first
        // branch that is equal returns at once. A label that equals none of the literals is
        // compared against every one of them before it reaches the final return, so this chain is
        // the slowest path for unknown input.
        if (categoryTrimmed.equalsIgnoreCase("Open Now")){
            // getString resolves the id against the Context's current configuration. The same
            // branch therefore yields the default text, or the translation from a locale-specific
            // values folder when one exists for the active language; Android falls back to the
            // default values folder when a locale folder lacks the id. The Context is dereferenced
            // only inside return branches like this one, so a null Context throws only for labels
            // that match. An unmatched label never touches the Context.
            return context.getResources().getString(R.string.txt_open_now);
        }else if (categoryTrimmed.equalsIgnoreCase("Closed")){
            // "Closed" and "Open Now" are status words, not shop categories, but they go through
            // the same lookup, so a status string passed in is translated the same way a category
            // is. Example: "CLOSED" matches here because case is folded. "Closed now" has extra
            // text, so it fails every branch and is returned unchanged.
            return context.getResources().getString(R.string.txt_closed);
        }else if (categoryTrimmed.equalsIgnoreCase("Useful Apps")){
            // trim only touches the ends, so doubled inner spaces are kept. "Useful  Apps" with
            // two spaces has a different length from the literal, equalsIgnoreCase returns false,
            // and the caller gets back "Useful  Apps" untranslated. Labels from free-text sources
            // should be normalised before they are passed here.
            return context.getResources().getString(R.string.txt_useful_apps);
        }else if (categoryTrimmed.equalsIgnoreCase("Mall")){
            // A one-word label still requires the exact word. "mall" or "MALL" resolve here, but
            // "Malls" and "Shopping Mall" differ in length and fall through to the final return
            // unchanged.
            return context.getResources().getString(R.string.txt_mall);
        }else if (categoryTrimmed.equalsIgnoreCase("Arts & Culture")){
            // The ampersand is matched literally. Resource ids spell it "_and_", but the input
            // must contain '&': "Arts and Culture" fails this test and every later one and is
            // returned as typed. Any new branch for an '&' label needs the same literal form as
            // its stored data.
            return context.getResources().getString(R.string.txt_arts_and_culture);
        }else if (categoryTrimmed.equalsIgnoreCase("Car & Transportation")){
            // Because the comparison is whole-string, this branch and the later plain "Car" branch
            // do not interfere. An input of "Car" differs in length from "Car & Transportation",
            // fails here, and continues down the chain until it reaches its own branch.
            return context.getResources().getString(R.string.txt_car_and_transportation);
        }else if (categoryTrimmed.equalsIgnoreCase("Cleaner")){
            return context.getResources().getString(R.string.txt_cleaner);
        }else if (categoryTrimmed.equalsIgnoreCase("Contractor")){
            return context.getResources().getString(R.string.txt_contractor);
        }else if (categoryTrimmed.equalsIgnoreCase("Electrician")){
            return context.getResources().getString(R.string.txt_electrician);
        }else if (categoryTrimmed.equalsIgnoreCase("Event & Entertainment")){
            return context.getResources().getString(R.string.txt_event_and_entertainment);
        }else if (categoryTrimmed.equalsIgnoreCase("Family & Community")){
            return context.getResources().getString(R.string.txt_family_and_community);
        }else if (categoryTrimmed.equalsIgnoreCase("Fashion & Apparel")){
            return context.getResources().getString(R.string.txt_fashion_and_apparel);
        }else if (categoryTrimmed.equalsIgnoreCase("Food & Beverage")){
            // "Food & Beverage" and the later "Food & Dishes" share their first word but are
            // separate literals with separate resources. A bare "Food" matches neither and is
            // returned unchanged, because there is no partial matching.
            return context.getResources().getString(R.string.txt_food_and_beverage);
        }else if (categoryTrimmed.equalsIgnoreCase("Grocery")){
            return context.getResources().getString(R.string.txt_grocery);
        }else if (categoryTrimmed.equalsIgnoreCase("Home & Garden")){
            return context.getResources().getString(R.string.txt_home_and_garden);
        }else if (categoryTrimmed.equalsIgnoreCase("Hotel & Tour")){
            // Word order is significant. "Hotel & Tour" resolves to txt_hotel_and_tour here, while
            // "Tour & Hotel" is a different literal further down that resolves to its own id.
            // Swapping the words in stored data changes which resource is shown.
            return context.getResources().getString(R.string.txt_hotel_and_tour);
        }else if (categoryTrimmed.equalsIgnoreCase("IT & Electricals")){
            // The resource id does not have to mirror the label's wording. This label returns
            // txt_it_and_electrical, so to edit the displayed text a maintainer must look up the
            // id written in the branch rather than derive one from the label. Lower-case "it &
            // electricals" still matches here because of the case folding.
            return context.getResources().getString(R.string.txt_it_and_electrical);
        }else if (categoryTrimmed.equalsIgnoreCase("Laundry")){
            return context.getResources().getString(R.string.txt_laundry);
        }else if (categoryTrimmed.equalsIgnoreCase("Learning & Education")){
            return context.getResources().getString(R.string.txt_learning_and_education);
        }else if (categoryTrimmed.equalsIgnoreCase("Locksmith")){
            return context.getResources().getString(R.string.txt_locksmith);
        }else if (categoryTrimmed.equalsIgnoreCase("Meal Delivery")){
            return context.getResources().getString(R.string.txt_meal_delivery);
        }else if (categoryTrimmed.equalsIgnoreCase("Medical & Wellness")){
            return context.getResources().getString(R.string.txt_medical_and_wellness);
        }else if (categoryTrimmed.equalsIgnoreCase("Moving Company")){
            return context.getResources().getString(R.string.txt_moving_company);
        }else if (categoryTrimmed.equalsIgnoreCase("Personal Care")){
            // "Beauty & Personal Care" further down is a longer string, so it fails this test on
            // length and reaches its own branch. Only the exact two words "Personal Care", in any
            // case, resolve here.
            return context.getResources().getString(R.string.txt_personal_caare);
        }else if (categoryTrimmed.equalsIgnoreCase("Pet & Veterinary")){
            return context.getResources().getString(R.string.txt_pet_and_veterinary);
        }else if (categoryTrimmed.equalsIgnoreCase("Plumber")){
            return context.getResources().getString(R.string.txt_plumber);
        }else if (categoryTrimmed.equalsIgnoreCase("Professional Services")){
            return context.getResources().getString(R.string.txt_professional_services);
        }else if (categoryTrimmed.equalsIgnoreCase("Restaurant & Cafe")){
            return context.getResources().getString(R.string.txt_restaurant_and_cafe);
        }else if (categoryTrimmed.equalsIgnoreCase("Sports & Fitness")){
            return context.getResources().getString(R.string.txt_sports_and_fitness);
        }else if  (categoryTrimmed.equalsIgnoreCase("Others")){
            // "Others" is an ordinary literal, not a default. Unknown labels are not mapped to
            // this resource; they reach the final return and come back as their own trimmed text.
            // Only input equal to "Others" shows this translation.
            return context.getResources().getString(R.string.txt_others);
        }else if  (categoryTrimmed.equalsIgnoreCase("Food & Dishes")){
            // Sub-labels such as dish and drink types sit in the same flat chain as the top-level
            // categories. The method has no notion of a parent category, so a sub-label resolves
            // to the same text wherever it is shown.
            return context.getResources().getString(R.string.txt_food_and_dishes);
        }else if  (categoryTrimmed.equalsIgnoreCase("Hot Dishes")){
            return context.getResources().getString(R.string.txt_hot_dishes);
        }else if  (categoryTrimmed.equalsIgnoreCase("Cold Dishes")){
            return context.getResources().getString(R.string.txt_cold_dishes);
        }else if  (categoryTrimmed.equalsIgnoreCase("Cakes & Desserts")){
            return context.getResources().getString(R.string.txt_cakes_and_desserts);
        }else if  (categoryTrimmed.equalsIgnoreCase("Ice Cream & Frozen Yogurt")){
            return context.getResources().getString(R.string.txt_ice_cream_and_frozen_yogurt);
        }else if  (categoryTrimmed.equalsIgnoreCase("Organic")){
            return context.getResources().getString(R.string.txt_organic);
        }else if  (categoryTrimmed.equalsIgnoreCase("Bread & Cakes")){
            // "Bread & Cakes" and the next branch, "Bread & Cookies", start with the same words,
            // but each needs its full string to match. "Bread" alone is not listed and is returned
            // unchanged.
            return context.getResources().getString(R.string.txt_bread_and_cake);
        }else if  (categoryTrimmed.equalsIgnoreCase("Bread & Cookies")){
            return context.getResources().getString(R.string.txt_bread_and_cookies);
        }else if  (categoryTrimmed.equalsIgnoreCase("Drinks & Beverages")){
            return context.getResources().getString(R.string.txt_drinks_and_beverages);
        }else if  (categoryTrimmed.equalsIgnoreCase("Hot Drinks")){
            return context.getResources().getString(R.string.txt_hot_drinks);
        }else if  (categoryTrimmed.equalsIgnoreCase("Cold Drinks")){
            return context.getResources().getString(R.string.txt_cold_drinks);
        }else if  (categoryTrimmed.equalsIgnoreCase("Computer & Software")){
            return context.getResources().getString(R.string.txt_computer_and_software);
        }else if  (categoryTrimmed.equalsIgnoreCase("Cloud Application")){
            return context.getResources().getString(R.string.txt_cloud_application);
        }else if  (categoryTrimmed.equalsIgnoreCase("Hardware")){
            return context.getResources().getString(R.string.txt_hardware);
        }else if  (categoryTrimmed.equalsIgnoreCase("Software")){
            // "Software" and the earlier "Computer & Software" are distinct literals. An input of
            // "Software" fails the longer one on length, passes over "Cloud Application" and
            // "Hardware", and stops here with txt_software.
            return context.getResources().getString(R.string.txt_software);
        }else if  (categoryTrimmed.equalsIgnoreCase("Women Top")){
            return context.getResources().getString(R.string.txt_women_top);
        }else if  (categoryTrimmed.equalsIgnoreCase("Men Top")){
            return context.getResources().getString(R.string.txt_men_top);
        }else if  (categoryTrimmed.equalsIgnoreCase("Women Dress")){
            return context.getResources().getString(R.string.txt_women_dress);
        }else if  (categoryTrimmed.equalsIgnoreCase("Women Pants")){
            return context.getResources().getString(R.string.txt_women_pants);
        }else if  (categoryTrimmed.equalsIgnoreCase("Women Shoes")){
            return context.getResources().getString(R.string.txt_women_shoes);
        }else if  (categoryTrimmed.equalsIgnoreCase("Men Shoes")){
            return context.getResources().getString(R.string.txt_men_shoes);
        }else if  (categoryTrimmed.equalsIgnoreCase("Women Accessories")){
            return context.getResources().getString(R.string.txt_women_accessories);
        }else if  (categoryTrimmed.equalsIgnoreCase("Men Accessories")){
            return context.getResources().getString(R.string.txt_men_accessories);
        }else if  (categoryTrimmed.equalsIgnoreCase("Men Pants")){
            return context.getResources().getString(R.string.txt_men_pants);
        }else if  (categoryTrimmed.equalsIgnoreCase("Undergarments")){
            return context.getResources().getString(R.string.txt_undergarments);
        }else if  (categoryTrimmed.equalsIgnoreCase("T-shirts")){
            // The hyphen is part of the literal. "T-Shirts" or "t-shirts" match through case
            // folding, but "T shirts" and "Tshirts" are different strings and come back
            // untranslated.
            return context.getResources().getString(R.string.txt_t_shirts);
        }else if  (categoryTrimmed.equalsIgnoreCase("Unisex")){
            return context.getResources().getString(R.string.txt_unisex);
        }else if  (categoryTrimmed.equalsIgnoreCase("Phone & Tablet")){
            return context.getResources().getString(R.string.txt_phone_and_tablet);
        }else if  (categoryTrimmed.equalsIgnoreCase("Accessories")){
            // Plain "Accessories" is only matched here. "Women Accessories", "Men Accessories" and
            // the later "Computer Accessories" are longer strings with their own branches, so none
            // of them is caught by this shorter label.
            return context.getResources().getString(R.string.txt_accessories);
        }else if  (categoryTrimmed.equalsIgnoreCase("Smartphone")){
            return context.getResources().getString(R.string.txt_smartphone);
        }else if  (categoryTrimmed.equalsIgnoreCase("Tablet")){
            // Singular and plural are not folded together. "Tablet" returns txt_tablet here, while
            // "Tablets" is a separate literal further down that returns txt_tablets, so the two
            // can show different text.
            return context.getResources().getString(R.string.txt_tablet);
        }else if  (categoryTrimmed.equalsIgnoreCase("Event Space")){
            return context.getResources().getString(R.string.txt_event_space);
        }else if  (categoryTrimmed.equalsIgnoreCase("Meeting & Dinner")){
            return context.getResources().getString(R.string.txt_meeting_and_dinner);
        }else if  (categoryTrimmed.equalsIgnoreCase("Stage & Space")){
            return context.getResources().getString(R.string.txt_stage_and_space);
        }else if  (categoryTrimmed.equalsIgnoreCase("Kids Party")){
            return context.getResources().getString(R.string.txt_kids_party);
        }else if  (categoryTrimmed.equalsIgnoreCase("Beauty & Personal Care")){
            return context.getResources().getString(R.string.txt_beauty_and_personal_care);
        }else if  (categoryTrimmed.equalsIgnoreCase("Soap and Cleanse")){
            return context.getResources().getString(R.string.txt_soap_and_cleanse);
        }else if  (categoryTrimmed.equalsIgnoreCase("Facial & Spa")){
            return context.getResources().getString(R.string.txt_facial_and_spa);
        }else if  (categoryTrimmed.equalsIgnoreCase("Makeup & Hairdos")){
            return context.getResources().getString(R.string.txt_makeup_and_hairdos);
        }else if  (categoryTrimmed.equalsIgnoreCase("Tour & Hotel")){
            // This is the reversed-order twin of "Hotel & Tour" and returns
            // txt_travel_tours_and_hotel, an id whose wording differs from the label. Edit that id
            // to change what "Tour & Hotel" displays.
            return context.getResources().getString(R.string.txt_travel_tours_and_hotel);
        }else if  (categoryTrimmed.equalsIgnoreCase("Hotel Room")){
            return context.getResources().getString(R.string.txt_hotel_room);
        }else if  (categoryTrimmed.equalsIgnoreCase("Home Stay")){
            return context.getResources().getString(R.string.txt_home_stay);
        }else if  (categoryTrimmed.equalsIgnoreCase("Tour Package")){
            return context.getResources().getString(R.string.txt_tour_package);
        }else if  (categoryTrimmed.equalsIgnoreCase("Electronics & Appliances")){
            return context.getResources().getString(R.string.txt_electronics_and_appliances);
        }else if  (categoryTrimmed.equalsIgnoreCase("Television & Home Theater")){
            return context.getResources().getString(R.string.txt_television_and_home_theater);
        }else if  (categoryTrimmed.equalsIgnoreCase("Cooking")){
            return context.getResources().getString(R.string.txt_cooking);
        }else if  (categoryTrimmed.equalsIgnoreCase("Water Filter")){
            return context.getResources().getString(R.string.txt_water_filter);
        }else if  (categoryTrimmed.equalsIgnoreCase("Vacuum & Cleaning")){
            return context.getResources().getString(R.string.txt_vacuum_and_cleaning);
        }else if  (categoryTrimmed.equalsIgnoreCase("Water Heater & Pump")){
            return context.getResources().getString(R.string.txt_water_heater_and_pump);
        }else if  (categoryTrimmed.equalsIgnoreCase("Air Conditioner")){
            return context.getResources().getString(R.string.txt_air_conditioner);
        }else if  (categoryTrimmed.equalsIgnoreCase("Air Humidifier / Purifier")){
            // The spaces around the slash are required. "Air Humidifier / Purifier" matches, but
            // "Air Humidifier/Purifier" is shorter and falls through. Other slash labels such as
            // "Event/Outdoor" have no spaces, so each must be passed exactly as its own literal is
            // written.
            return context.getResources().getString(R.string.txt_air_humidifier_purifier);
        }else if  (categoryTrimmed.equalsIgnoreCase("Sports & Outdoors")){
            return context.getResources().getString(R.string.txt_sports_and_outdoors);
        }else if  (categoryTrimmed.equalsIgnoreCase("Bicycles")){
            return context.getResources().getString(R.string.txt_bicycles);
        }else if  (categoryTrimmed.equalsIgnoreCase("Sports Goods")){
            return context.getResources().getString(R.string.txt_sports_goods);
        }else if  (categoryTrimmed.equalsIgnoreCase("Gym & Classes")){
            return context.getResources().getString(R.string.txt_gym_and_classes);
        }else if  (categoryTrimmed.equalsIgnoreCase("Yoga Accessories")){
            return context.getResources().getString(R.string.txt_yoga_accessories);
        }else if  (categoryTrimmed.equalsIgnoreCase("Apparel & Shoes")){
            return context.getResources().getString(R.string.txt_apparel_and_shoes);
        }else if  (categoryTrimmed.equalsIgnoreCase("Safety & Accessories")){
            return context.getResources().getString(R.string.txt_safety_and_accessories);
        }else if  (categoryTrimmed.equalsIgnoreCase("Massage & Spa")){
            return context.getResources().getString(R.string.txt_massage_and_spa);
        }else if  (categoryTrimmed.equalsIgnoreCase("Massage Packages")){
            return context.getResources().getString(R.string.txt_massage_packages);
        }else if  (categoryTrimmed.equalsIgnoreCase("Traditional Malay")){
            return context.getResources().getString(R.string.txt_traditional_malay);
        }else if  (categoryTrimmed.equalsIgnoreCase("Traditional Thai Massage")){
            return context.getResources().getString(R.string.txt_traditional_thai_massage);
        }else if  (categoryTrimmed.equalsIgnoreCase("Tui Na & Acupuncture")){
            return context.getResources().getString(R.string.txt_tui_na_and_acupuncture);
        }else if  (categoryTrimmed.equalsIgnoreCase("Massage")){
            // Plain "Massage" is tested after "Massage & Spa" and "Massage Packages". Because the
            // comparison is whole-string, those earlier branches never take this input, and moving
            // this branch earlier would not change any result.
            return context.getResources().getString(R.string.txt_massage);
        }else if  (categoryTrimmed.equalsIgnoreCase("Baby & Kid")){
            return context.getResources().getString(R.string.txt_baby_and_kid);
        }else if  (categoryTrimmed.equalsIgnoreCase("Travel & Equipment")){
            return context.getResources().getString(R.string.txt_travel_and_equipment);
        }else if  (categoryTrimmed.equalsIgnoreCase("Feeding & Food")){
            return context.getResources().getString(R.string.txt_feeding_and_food);
        }else if  (categoryTrimmed.equalsIgnoreCase("Diapers")){
            return context.getResources().getString(R.string.txt_diapers);
        }else if  (categoryTrimmed.equalsIgnoreCase("Cleaning Service")){
            // "Cleaning Service", the earlier "Cleaner" and the later "Cleaning & Vacuum" are
            // three unrelated literals with three ids. A label must name one of them exactly to be
            // translated.
            return context.getResources().getString(R.string.txt_cleaning_service);
        }else if  (categoryTrimmed.equalsIgnoreCase("Nursery & Childcare")){
            return context.getResources().getString(R.string.txt_nursery_and_childcare);
        }else if  (categoryTrimmed.equalsIgnoreCase("Consultation")){
            return context.getResources().getString(R.string.txt_consultation);
        }else if  (categoryTrimmed.equalsIgnoreCase("Despatch")){
            // "Despatch" alone resolves here. "Despatch/Delivery" further down is longer, fails
            // this test, and resolves to txt_despatch_delivery.
            return context.getResources().getString(R.string.txt_despatch);
        }else if  (categoryTrimmed.equalsIgnoreCase("Transportation & Shipping")){
            return context.getResources().getString(R.string.txt_transportation_and_shipping);
        }else if  (categoryTrimmed.equalsIgnoreCase("Book")){
            return context.getResources().getString(R.string.txt_book);
        }else if  (categoryTrimmed.equalsIgnoreCase("Audio Book")){
            return context.getResources().getString(R.string.txt_audio_book);
        }else if  (categoryTrimmed.equalsIgnoreCase("Chinese")){
            // "Chinese" and later "Malay" and "English" are book-language labels in the category
            // chain. The country name "China" is not a category literal: passed here it returns
            // "China" unchanged, and it translates only through translateCountry.
            return context.getResources().getString(R.string.txt_chinese);
        }else if  (categoryTrimmed.equalsIgnoreCase("Comics")){
            return context.getResources().getString(R.string.txt_comics);
        }else if  (categoryTrimmed.equalsIgnoreCase("Cookbook")){
            return context.getResources().getString(R.string.txt_cook_book);
        }else if  (categoryTrimmed.equalsIgnoreCase("E-Books")){
            return context.getResources().getString(R.string.txt_e_book);
        }else if  (categoryTrimmed.equalsIgnoreCase("English")){
            // The label "English" returns txt_english_trans, whose name follows a different
            // pattern from most ids here. Look up this exact id in the string resources when
            // changing its text.
            return context.getResources().getString(R.string.txt_english_trans);
        }else if  (categoryTrimmed.equalsIgnoreCase("Fiction")){
            return context.getResources().getString(R.string.txt_fiction);
        }else if  (categoryTrimmed.equalsIgnoreCase("Foreign Language")){
            return context.getResources().getString(R.string.txt_foreign_language);
        }else if  (categoryTrimmed.equalsIgnoreCase("Kids")){
            return context.getResources().getString(R.string.txt_kids);
        }else if  (categoryTrimmed.equalsIgnoreCase("Magazine")){
            return context.getResources().getString(R.string.txt_magazine);
        }else if  (categoryTrimmed.equalsIgnoreCase("Malay")){
            return context.getResources().getString(R.string.txt_malay);
        }else if  (categoryTrimmed.equalsIgnoreCase("Non-Fiction")){
            return context.getResources().getString(R.string.txt_non_fiction);
        }else if  (categoryTrimmed.equalsIgnoreCase("Religion")){
            return context.getResources().getString(R.string.txt_religion);
        }else if  (categoryTrimmed.equalsIgnoreCase("Tech & Science")){
            return context.getResources().getString(R.string.txt_tech_and_science);
        }else if  (categoryTrimmed.equalsIgnoreCase("Teens")){
            return context.getResources().getString(R.string.txt_teen);
        }else if  (categoryTrimmed.equalsIgnoreCase("Textbook")){
            return context.getResources().getString(R.string.txt_text_book);
        }else if  (categoryTrimmed.equalsIgnoreCase("Art Piece")){
            return context.getResources().getString(R.string.txt_art_piece);
        }else if  (categoryTrimmed.equalsIgnoreCase("Calligraphy")){
            return context.getResources().getString(R.string.txt_caligraphy);
        }else if  (categoryTrimmed.equalsIgnoreCase("Ceramics")){
            return context.getResources().getString(R.string.txt_ceramics);
        }else if  (categoryTrimmed.equalsIgnoreCase("Drawing")){
            return context.getResources().getString(R.string.txt_drawing);
        }else if  (categoryTrimmed.equalsIgnoreCase("Photography")){
            return context.getResources().getString(R.string.txt_photography);
        }else if  (categoryTrimmed.equalsIgnoreCase("Music & Movie")){
            return context.getResources().getString(R.string.txt_music_and_movie);
        }else if  (categoryTrimmed.equalsIgnoreCase("CD/DVD/Vinyl")){
            // The slashes are literal separators, and the whole string "CD/DVD/Vinyl" must be
            // present. "CD" or "DVD" alone, or "CD / DVD / Vinyl" with spaces, fail every branch.
            return context.getResources().getString(R.string.txt_cd_dvd_vinyl);
        }else if  (categoryTrimmed.equalsIgnoreCase("Instruments")){
            return context.getResources().getString(R.string.txt_instruments);
        }else if  (categoryTrimmed.equalsIgnoreCase("Tickets & Vouchers")){
            return context.getResources().getString(R.string.txt_tickets_and_voucher);
        }else if  (categoryTrimmed.equalsIgnoreCase("Vehicles")){
            return context.getResources().getString(R.string.txt_vehicles);
        }else if  (categoryTrimmed.equalsIgnoreCase("Boat")){
            return context.getResources().getString(R.string.txt_boat);
        }else if  (categoryTrimmed.equalsIgnoreCase("Car")){
            // Plain "Car" only reaches this branch after failing the earlier "Car &
            // Transportation" test on length. The later "Car Tint" and "Car Rental" labels also
            // differ in length, so they never match here.
            return context.getResources().getString(R.string.txt_car);
        }else if  (categoryTrimmed.equalsIgnoreCase("Commercial")){
            return context.getResources().getString(R.string.txt_commercial);
        }else if  (categoryTrimmed.equalsIgnoreCase("Lorry")){
            return context.getResources().getString(R.string.txt_lorry);
        }else if  (categoryTrimmed.equalsIgnoreCase("Motorcycle")){
            return context.getResources().getString(R.string.txt_motorcycle);
        }else if  (categoryTrimmed.equalsIgnoreCase("Van")){
            return context.getResources().getString(R.string.txt_van);
        }else if  (categoryTrimmed.equalsIgnoreCase("Vehicle Services")){
            return context.getResources().getString(R.string.txt_vehicle_services);
        }else if  (categoryTrimmed.equalsIgnoreCase("Airconditioning")){
            return context.getResources().getString(R.string.txt_airconditioning);
        }else if  (categoryTrimmed.equalsIgnoreCase("Cleaning & Vacuum")){
            return context.getResources().getString(R.string.txt_cleaning_and_vacuum);
        }else if  (categoryTrimmed.equalsIgnoreCase("Rental")){
            return context.getResources().getString(R.string.txt_rental);
        }else if  (categoryTrimmed.equalsIgnoreCase("Repair & Maintenances")){
            return context.getResources().getString(R.string.txt_repair_and_maintenance);
        }else if  (categoryTrimmed.equalsIgnoreCase("Ride Hailing")){
            return context.getResources().getString(R.string.txt_ride_hailing);
        }else if  (categoryTrimmed.equalsIgnoreCase("Tickets")){
            return context.getResources().getString(R.string.txt_tickets);
        }else if  (categoryTrimmed.equalsIgnoreCase("Car Tint")){
            // "Car Tint" returns txt_tint. The id drops the first word of the label, so a search
            // for a "car_tint" resource would not find the text shown for this label.
            return context.getResources().getString(R.string.txt_tint);
        }else if  (categoryTrimmed.equalsIgnoreCase("Towing")){
            return context.getResources().getString(R.string.txt_towing);
        }else if  (categoryTrimmed.equalsIgnoreCase("Tyres")){
            return context.getResources().getString(R.string.txt_tyres);
        }else if  (categoryTrimmed.equalsIgnoreCase("Video & Photography")){
            return context.getResources().getString(R.string.txt_video_and_photography);
        }else if  (categoryTrimmed.equalsIgnoreCase("Drone")){
            return context.getResources().getString(R.string.txt_drone);
        }else if  (categoryTrimmed.equalsIgnoreCase("Event/Outdoor")){
            return context.getResources().getString(R.string.txt_event_outdoor);
        }else if  (categoryTrimmed.equalsIgnoreCase("Family/Baby")){
            return context.getResources().getString(R.string.txt_family_baby);
        }else if  (categoryTrimmed.equalsIgnoreCase("Photo Book/Printing")){
            return context.getResources().getString(R.string.txt_photobook_printing);
        }else if  (categoryTrimmed.equalsIgnoreCase("Photography Booth")){
            return context.getResources().getString(R.string.txt_photography_booth);
        }else if  (categoryTrimmed.equalsIgnoreCase("Pre-wedding/Couple")){
            return context.getResources().getString(R.string.txt_pre_wedding_couple);
        }else if  (categoryTrimmed.equalsIgnoreCase("Studio/Product")){
            return context.getResources().getString(R.string.txt_studio_product);
        }else if  (categoryTrimmed.equalsIgnoreCase("Nursing & Care")){
            return context.getResources().getString(R.string.txt_nursing_and_care);
        }else if  (categoryTrimmed.equalsIgnoreCase("Childcare")){
            return context.getResources().getString(R.string.txt_childcare);
        }else if  (categoryTrimmed.equalsIgnoreCase("Elderly care")){
            // This literal is written "Elderly care" with a lower-case c. Since case is ignored,
            // "Elderly Care" from title-cased data still matches, so the casing of a literal does
            // not need to follow the data's style.
            return context.getResources().getString(R.string.txt_elderly_care);
        }else if  (categoryTrimmed.equalsIgnoreCase("Hospice care")){
            return context.getResources().getString(R.string.txt_hospice_care);
        }else if  (categoryTrimmed.equalsIgnoreCase("Special needs")){
            return context.getResources().getString(R.string.txt_special_needs);
        }else if  (categoryTrimmed.equalsIgnoreCase("Confinement")){
            return context.getResources().getString(R.string.txt_confinement);
        }else if  (categoryTrimmed.equalsIgnoreCase("Agent & Services")){
            return context.getResources().getString(R.string.txt_agent_and_services);
        }else if  (categoryTrimmed.equalsIgnoreCase("Business")){
            return context.getResources().getString(R.string.txt_business);
        }else if  (categoryTrimmed.equalsIgnoreCase("Design Services")){
            return context.getResources().getString(R.string.txt_design_services);
        }else if  (categoryTrimmed.equalsIgnoreCase("Despatch/Delivery")){
            return context.getResources().getString(R.string.txt_despatch_delivery);
        }else if  (categoryTrimmed.equalsIgnoreCase("Event Planning")){
            return context.getResources().getString(R.string.txt_event_planning);
        }else if  (categoryTrimmed.equalsIgnoreCase("Financial Planning")){
            return context.getResources().getString(R.string.txt_financial_planning);
        }else if  (categoryTrimmed.equalsIgnoreCase("Insurance")){
            return context.getResources().getString(R.string.txt_insurance);
        }else if  (categoryTrimmed.equalsIgnoreCase("Job Recruitment")){
            return context.getResources().getString(R.string.txt_job_recruitment);
        }else if  (categoryTrimmed.equalsIgnoreCase("Laundry/Dryclean")){
            // "Laundry/Dryclean" and the earlier plain "Laundry" are separate. An input of
            // "Laundry" stops at its own branch long before this one, and this branch is reached
            // only by the slash form.
            return context.getResources().getString(R.string.txt_laundry_dryclean);
        }else if  (categoryTrimmed.equalsIgnoreCase("Legal Consultation")){
            return context.getResources().getString(R.string.txt_legal_consultation);
        }else if  (categoryTrimmed.equalsIgnoreCase("Maid/Cleaner")){
            return context.getResources().getString(R.string.txt_maid_cleaner);
        }else if  (categoryTrimmed.equalsIgnoreCase("Office/House moving")){
            return context.getResources().getString(R.string.txt_office_house_moving);
        }else if  (categoryTrimmed.equalsIgnoreCase("Plumbing/Wiring")){
            return context.getResources().getString(R.string.txt_plumbing_wiring);
        }else if  (categoryTrimmed.equalsIgnoreCase("Real Estates")){
            return context.getResources().getString(R.string.txt_real_estates);
        }else if  (categoryTrimmed.equalsIgnoreCase("Renovation Contractor")){
            return context.getResources().getString(R.string.txt_renovation_contractor);
        }else if  (categoryTrimmed.equalsIgnoreCase("Analog Phone")){
            return context.getResources().getString(R.string.txt_analog_phone);
        }else if  (categoryTrimmed.equalsIgnoreCase("Android Phone")){
            return context.getResources().getString(R.string.txt_android_phone);
        }else if  (categoryTrimmed.equalsIgnoreCase("Mobile/Data Plan")){
            return context.getResources().getString(R.string.txt_mobile_data_plan);
        }else if  (categoryTrimmed.equalsIgnoreCase("Tablets")){
            return context.getResources().getString(R.string.txt_tablets);
        }else if  (categoryTrimmed.equalsIgnoreCase("Computer")){
            return context.getResources().getString(R.string.txt_computer);
        }else if  (categoryTrimmed.equalsIgnoreCase("Computer Accessories")){
            return context.getResources().getString(R.string.txt_computer_accessories);
        }else if  (categoryTrimmed.equalsIgnoreCase("Games & Consoles")){
            return context.getResources().getString(R.string.txt_games_and_consoles);
        }else if  (categoryTrimmed.equalsIgnoreCase("Laptop")){
            return context.getResources().getString(R.string.txt_laptop);
        }else if  (categoryTrimmed.equalsIgnoreCase("Printer & Scanner")){
            return context.getResources().getString(R.string.txt_printer_and_scanner);
        }else if  (categoryTrimmed.equalsIgnoreCase("TV/Video/Audio")){
            return context.getResources().getString(R.string.txt_tv_video_audio);
        }else if  (categoryTrimmed.equalsIgnoreCase("Home & Kitchen Appliances")){
            return context.getResources().getString(R.string.txt_home_and_kitchen_appliances);
        }else if  (categoryTrimmed.equalsIgnoreCase("Office Appliances")){
            return context.getResources().getString(R.string.txt_office_appliances);
        }else if  (categoryTrimmed.equalsIgnoreCase("Learning Classes")){
            return context.getResources().getString(R.string.txt_learning_classes);
        }else if  (categoryTrimmed.equalsIgnoreCase("Art Class")){
            return context.getResources().getString(R.string.txt_art_class);
        }else if  (categoryTrimmed.equalsIgnoreCase("College and Universities")){
            return context.getResources().getString(R.string.txt_college_and_universities);
        }else if  (categoryTrimmed.equalsIgnoreCase("Computer Class")){
            return context.getResources().getString(R.string.txt_computer_class);
        }else if  (categoryTrimmed.equalsIgnoreCase("Dance Class")){
            return context.getResources().getString(R.string.txt_dance_class);
        }else if  (categoryTrimmed.equalsIgnoreCase("Enrichment Class")){
            return context.getResources().getString(R.string.txt_enrichment_class);
        }else if  (categoryTrimmed.equalsIgnoreCase("Holiday Program")){
            return context.getResources().getString(R.string.txt_holiday_program);
        }else if  (categoryTrimmed.equalsIgnoreCase("Kindergarten")){
            return context.getResources().getString(R.string.txt_kindergarten);
        }else if  (categoryTrimmed.equalsIgnoreCase("Language Class")){
            return context.getResources().getString(R.string.txt_language_class);
        }else if  (categoryTrimmed.equalsIgnoreCase("Martial Art Class")){
            return context.getResources().getString(R.string.txt_martial_art_class);
        }else if  (categoryTrimmed.equalsIgnoreCase("Music Class")){
            return context.getResources().getString(R.string.txt_music_class);
        }else if  (categoryTrimmed.equalsIgnoreCase("Preschool")){
            return context.getResources().getString(R.string.txt_preschool);
        }else if  (categoryTrimmed.equalsIgnoreCase("Reading Class")){
            return context.getResources().getString(R.string.txt_reading_class);
        }else if  (categoryTrimmed.equalsIgnoreCase("Special Education")){
            return context.getResources().getString(R.string.txt_special_education);
        }else if  (categoryTrimmed.equalsIgnoreCase("Tuition Class")){
            return context.getResources().getString(R.string.txt_tuition_class);
        }else if  (categoryTrimmed.equalsIgnoreCase("Yoga & Pilates Class")){
            return context.getResources().getString(R.string.txt_yoga_and_pilates_class);
        }else if  (categoryTrimmed.equalsIgnoreCase("Kid Friendly")){
            return context.getResources().getString(R.string.txt_kid_friendly);
        }else if  (categoryTrimmed.equalsIgnoreCase("Party")){
            return context.getResources().getString(R.string.txt_party);
        }else if  (categoryTrimmed.equalsIgnoreCase("Exhibition & Fair")){
            return context.getResources().getString(R.string.txt_exhibition_and_fair);
        }else if  (categoryTrimmed.equalsIgnoreCase("Family Activities")){
            return context.getResources().getString(R.string.txt_family_activities);
        }else if  (categoryTrimmed.equalsIgnoreCase("Family Camp")){
            return context.getResources().getString(R.string.txt_family_camp);
        }else if  (categoryTrimmed.equalsIgnoreCase("Kids counselling")){
            return context.getResources().getString(R.string.txt_kids_counselling);
        }else if  (categoryTrimmed.equalsIgnoreCase("Marriage counselling")){
            return context.getResources().getString(R.string.txt_marriage_counselling);
        }else if  (categoryTrimmed.equalsIgnoreCase("Religious")){
            return context.getResources().getString(R.string.txt_religious);
        }else if  (categoryTrimmed.equalsIgnoreCase("Therapy")){
            return context.getResources().getString(R.string.txt_theraphy);
        }else if  (categoryTrimmed.equalsIgnoreCase("Asian food")){
            return context.getResources().getString(R.string.txt_asian_food);
        }else if  (categoryTrimmed.equalsIgnoreCase("Canned Food")){
            return context.getResources().getString(R.string.txt_canned_food);
        }else if  (categoryTrimmed.equalsIgnoreCase("Chinese Food")){
            return context.getResources().getString(R.string.txt_chinese_food);
        }else if  (categoryTrimmed.equalsIgnoreCase("Dried/Processed Food")){
            return context.getResources().getString(R.string.txt_dried_processed_food);
        }else if  (categoryTrimmed.equalsIgnoreCase("Fish & Seafood")){
            return context.getResources().getString(R.string.txt_fish_and_seafood);
        }else if  (categoryTrimmed.equalsIgnoreCase("Frozen Food")){
            return context.getResources().getString(R.string.txt_frozen_food);
        }else if  (categoryTrimmed.equalsIgnoreCase("Gluten Free")){
            return context.getResources().getString(R.string.txt_gluten_free);
        }else if  (categoryTrimmed.equalsIgnoreCase("Instant Food")){
            return context.getResources().getString(R.string.txt_instant_food);
        }else if  (categoryTrimmed.equalsIgnoreCase("Malay Food")){
            return context.getResources().getString(R.string.txt_malay_food);
        }else if  (categoryTrimmed.equalsIgnoreCase("Meat")){
            return context.getResources().getString(R.string.txt_meat);
        }else if  (categoryTrimmed.equalsIgnoreCase("Soup & Salad")){
            return context.getResources().getString(R.string.txt_soup_and_salad);
        }else if  (categoryTrimmed.equalsIgnoreCase("Vegetarian/Vegan")){
            return context.getResources().getString(R.string.txt_vegetarian_vegan);
        }else if  (categoryTrimmed.equalsIgnoreCase("Western food")){
            return context.getResources().getString(R.string.txt_western_food);
        }else if  (categoryTrimmed.equalsIgnoreCase("Fried/Grilled Food")){
            return context.getResources().getString(R.string.txt_fried_grilled_food);
        }else if  (categoryTrimmed.equalsIgnoreCase("Medicine & Supplement")){
            // "Medicine & Supplement" returns txt_medical_and_supplement. The later "Vitamin &
            // Supplement" and the bare "Supplement" are distinct literals with their own ids, so
            // each wording needs its own branch.
            return context.getResources().getString(R.string.txt_medical_and_supplement);
        }else if  (categoryTrimmed.equalsIgnoreCase("Body Check Plan")){
            return context.getResources().getString(R.string.txt_body_check_plan);
        }else if  (categoryTrimmed.equalsIgnoreCase("Health & Rejuvenate Program")){
            return context.getResources().getString(R.string.txt_health_and_rejuvenate_program);
        }else if  (categoryTrimmed.equalsIgnoreCase("Medical Supplies")){
            return context.getResources().getString(R.string.txt_medical_supplies);
        }else if  (categoryTrimmed.equalsIgnoreCase("Traditional Medicine")){
            return context.getResources().getString(R.string.txt_traditional_medicine);
        }else if  (categoryTrimmed.equalsIgnoreCase("Vitamin & Supplement")){
            return context.getResources().getString(R.string.txt_vitamin_and_supplement);
        }else if  (categoryTrimmed.equalsIgnoreCase("Weight Control")){
            return context.getResources().getString(R.string.txt_weight_control);
        }else if  (categoryTrimmed.equalsIgnoreCase("Alcoholic")){
            return context.getResources().getString(R.string.txt_alcoholic);
        }else if  (categoryTrimmed.equalsIgnoreCase("Canned/Bottled")){
            return context.getResources().getString(R.string.txt_canned_bottled);
        }else if  (categoryTrimmed.equalsIgnoreCase("Coffee")){
            return context.getResources().getString(R.string.txt_coffee);
        }else if  (categoryTrimmed.equalsIgnoreCase("Dietary")){
            return context.getResources().getString(R.string.txt_dietary);
        }else if  (categoryTrimmed.equalsIgnoreCase("Fermented Drinks")){
            return context.getResources().getString(R.string.txt_fermented_drinks);
        }else if  (categoryTrimmed.equalsIgnoreCase("Fruit juices")){
            return context.getResources().getString(R.string.txt_fruit_juices);
        }else if  (categoryTrimmed.equalsIgnoreCase("Healthy")){
            return context.getResources().getString(R.string.txt_healthy);
        }else if  (categoryTrimmed.equalsIgnoreCase("Instant Drink")){
            return context.getResources().getString(R.string.txt_instant_drink);
        }else if  (categoryTrimmed.equalsIgnoreCase("Tea")){
            return context.getResources().getString(R.string.txt_tea);
        }else if  (categoryTrimmed.equalsIgnoreCase("Fruits")){
            return context.getResources().getString(R.string.txt_fruits);
        }else if  (categoryTrimmed.equalsIgnoreCase("Local")){
            return context.getResources().getString(R.string.txt_local);
        }else if  (categoryTrimmed.equalsIgnoreCase("Imported")){
            return context.getResources().getString(R.string.txt_imported);
        }else if  (categoryTrimmed.equalsIgnoreCase("Bed & Bath")){
            return context.getResources().getString(R.string.txt_bed_and_bath);
        }else if  (categoryTrimmed.equalsIgnoreCase("Decoration")){
            return context.getResources().getString(R.string.txt_decoration);
        }else if  (categoryTrimmed.equalsIgnoreCase("Flower & Plant")){
            return context.getResources().getString(R.string.txt_flower_and_plant);
        }else if  (categoryTrimmed.equalsIgnoreCase("Furniture")){
            return context.getResources().getString(R.string.txt_furniture);
        }else if  (categoryTrimmed.equalsIgnoreCase("Garden")){
            return context.getResources().getString(R.string.txt_garden);
        }else if  (categoryTrimmed.equalsIgnoreCase("Stationery & Office Supplies")){
            return context.getResources().getString(R.string.txt_stationery_and_office_supplies);
        }else if  (categoryTrimmed.equalsIgnoreCase("Books/Papers")){
            return context.getResources().getString(R.string.txt_books_papers);
        }else if  (categoryTrimmed.equalsIgnoreCase("Stationery")){
            return context.getResources().getString(R.string.txt_stationery);
        }else if  (categoryTrimmed.equalsIgnoreCase("Stickers & Tapes")){
            return context.getResources().getString(R.string.txt_stickers_and_tapes);
        }else if  (categoryTrimmed.equalsIgnoreCase("Tattoo & Embroidery")){
            return context.getResources().getString(R.string.txt_tattoo_and_embroidery);
        }else if  (categoryTrimmed.equalsIgnoreCase("Waxing")){
            return context.getResources().getString(R.string.txt_waxing);
        }else if  (categoryTrimmed.equalsIgnoreCase("Medicure & Pedicure")){
            return context.getResources().getString(R.string.txt_medicure_and_pedicure);
        }else if  (categoryTrimmed.equalsIgnoreCase("Perfume")){
            return context.getResources().getString(R.string.txt_perfume);
        }else if  (categoryTrimmed.equalsIgnoreCase("Balinese Massage")){
            return context.getResources().getString(R.string.txt_balinese_massage);
        }else if  (categoryTrimmed.equalsIgnoreCase("Chinese Tui Na & Gua Sa")){
            return context.getResources().getString(R.string.txt_chinese_tuina_and_guasa);
        }else if  (categoryTrimmed.equalsIgnoreCase("Post-natal Massage")){
            return context.getResources().getString(R.string.txt_post_natal_message);
        }else if  (categoryTrimmed.equalsIgnoreCase("Swedish Massage")){
            return context.getResources().getString(R.string.txt_swedish_massage);
        }else if  (categoryTrimmed.equalsIgnoreCase("Thai Massage")){
            return context.getResources().getString(R.string.txt_thai_massage);
        }else if  (categoryTrimmed.equalsIgnoreCase("Traditionaly Malay Massage")){
            // Only this exact spelling, "Traditionaly Malay Massage", resolves here. "Traditional
            // Malay" is a different, shorter literal earlier in the chain, and "Traditional Malay
            // Massage" matches neither and is returned unchanged.
            return context.getResources().getString(R.string.txt_traditionaly_malay_massage);
        }else if  (categoryTrimmed.equalsIgnoreCase("Pets")){
            return context.getResources().getString(R.string.txt_pets);
        }else if  (categoryTrimmed.equalsIgnoreCase("Boarding")){
            return context.getResources().getString(R.string.txt_boarding);
        }else if  (categoryTrimmed.equalsIgnoreCase("Cage")){
            return context.getResources().getString(R.string.txt_cage);
        }else if  (categoryTrimmed.equalsIgnoreCase("Grooming Services")){
            return context.getResources().getString(R.string.txt_grooming_services);
        }else if  (categoryTrimmed.equalsIgnoreCase("Pet Care")){
            return context.getResources().getString(R.string.txt_pet_care);
        }else if  (categoryTrimmed.equalsIgnoreCase("Pet Food")){
            return context.getResources().getString(R.string.txt_pet_food);
        }
        else if  (categoryTrimmed.equalsIgnoreCase("Supplement")){
            // This branch reads R.string.supplement, an id without the txt_ prefix most branches
            // use. R.string ids are generated from the string resources, so any id used here must
            // exist there or the class does not compile.
            return context.getResources().getString(R.string.supplement);
        } else if (categoryTrimmed.equalsIgnoreCase("Bags & Wallets")) {
            return context.getResources().getString(R.string.txt_bags_and_wallets);
        } else if (categoryTrimmed.equalsIgnoreCase("Dinner")) {
            return context.getResources().getString(R.string.txt_dinner);
        } else if (categoryTrimmed.equalsIgnoreCase("Jewelry")) {
            return context.getResources().getString(R.string.txt_jewelry);
        } else if (categoryTrimmed.equalsIgnoreCase("Men Undergarment")) {
            return context.getResources().getString(R.string.txt_men_undergarment);
        } else if (categoryTrimmed.equalsIgnoreCase("Swim wear")) {
            return context.getResources().getString(R.string.txt_swim_wear);
        } else if (categoryTrimmed.equalsIgnoreCase("Uniform")) {
            return context.getResources().getString(R.string.txt_uniform);
        } else if (categoryTrimmed.equalsIgnoreCase("Watches")) {
            return context.getResources().getString(R.string.txt_watches);
        } else if (categoryTrimmed.equalsIgnoreCase("Wedding")) {
            return context.getResources().getString(R.string.txt_wedding);
        } else if (categoryTrimmed.equalsIgnoreCase("Women Undergarment")) {
            return context.getResources().getString(R.string.txt_women_undergarment);
        } else if (categoryTrimmed.equalsIgnoreCase("Badminton")) {
            return context.getResources().getString(R.string.txt_badminton);
        } else if (categoryTrimmed.equalsIgnoreCase("Basketball")) {
            return context.getResources().getString(R.string.txt_basketball);
        } else if (categoryTrimmed.equalsIgnoreCase("Camping & Accessories")) {
            return context.getResources().getString(R.string.txt_camping_and_accessories);
        } else if (categoryTrimmed.equalsIgnoreCase("Gym Membership")) {
            return context.getResources().getString(R.string.txt_gym_membership);
        } else if (categoryTrimmed.equalsIgnoreCase("Marathon")) {
            return context.getResources().getString(R.string.txt_marathon);
        } else if (categoryTrimmed.equalsIgnoreCase("Swim/Scuba Diving")) {
            return context.getResources().getString(R.string.txt_swim_scuba_diving);
        } else if (categoryTrimmed.equalsIgnoreCase("Yoga & Pilates")) {
            return context.getResources().getString(R.string.txt_yoga_and_pilates);
        } else if (categoryTrimmed.equalsIgnoreCase("Travel")) {
            // Plain "Travel" is reached only by that exact word. "Travel & Equipment", earlier in
            // the chain, is longer and never matches it, so the order of these two branches does
            // not matter.
            return context.getResources().getString(R.string.txt_travel);
        } else if (categoryTrimmed.equalsIgnoreCase("Luggage & Bag")) {
            return context.getResources().getString(R.string.txt_luggage_and_bag);
        } else if (categoryTrimmed.equalsIgnoreCase("Winter Clothes")) {
            return context.getResources().getString(R.string.txt_winter_clothes);
        } else if (categoryTrimmed.equalsIgnoreCase("Gear & Accessories")) {
            return context.getResources().getString(R.string.txt_gear_and_acccessories);
        } else if (categoryTrimmed.equalsIgnoreCase("Accommodation & Home Stay")) {
            return context.getResources().getString(R.string.txt_accommodation_and_home_stay);
        } else if (categoryTrimmed.equalsIgnoreCase("Car Rental")) {
            return context.getResources().getString(R.string.txt_car_rental);
        } else if (categoryTrimmed.equalsIgnoreCase("Tours & Holidays")) {
            // Another id without the txt_ prefix: "Tours & Holidays" returns tours_and_holidays.
            // Keep that name in mind when searching for or adding translations for this label.
            return context.getResources().getString(R.string.tours_and_holidays);
        } else if (categoryTrimmed.equalsIgnoreCase("Room")) {
            // Plain "Room" is distinct from "Hotel Room" and "Office Room", which each have their
            // own branch. Only the single word resolves to txt_room.
            return context.getResources().getString(R.string.txt_room);
        } else if (categoryTrimmed.equalsIgnoreCase("Country")) {
            // "Country" is handled here as a label word; it is not a country name. Actual country
            // values such as "Malaysia" are not in this chain and are returned unchanged by this
            // method; they are translated only by translateCountry.
            return context.getResources().getString(R.string.txt_country);
        } else if (categoryTrimmed.equalsIgnoreCase("Mobile Number")) {
            // Like "Country", "Mobile Number" is a field label rather than a category. Any code
            // that passes it here receives txt_mobile_number in the active language.
            return context.getResources().getString(R.string.txt_mobile_number);
        } else if (categoryTrimmed.equalsIgnoreCase("Houses & Properties")) {
            return context.getResources().getString(R.string.txt_houses_and_properties);
        } else if (categoryTrimmed.equalsIgnoreCase("Agriculture Land")) {
            return context.getResources().getString(R.string.txt_agriculture_land);
        } else if (categoryTrimmed.equalsIgnoreCase("Apartment/Flat")) {
            return context.getResources().getString(R.string.txt_apartment_flat);
        } else if (categoryTrimmed.equalsIgnoreCase("Bungalow")) {
            return context.getResources().getString(R.string.txt_bungalow);
        } else if (categoryTrimmed.equalsIgnoreCase("Commercial Land")) {
            return context.getResources().getString(R.string.txt_commercial_land);
        } else if (categoryTrimmed.equalsIgnoreCase("Common Office")) {
            return context.getResources().getString(R.string.txt_common_office);
        } else if (categoryTrimmed.equalsIgnoreCase("Condominium")) {
            return context.getResources().getString(R.string.txt_condominium);
        } else if (categoryTrimmed.equalsIgnoreCase("Factory")) {
            return context.getResources().getString(R.string.txt_factory);
        } else if (categoryTrimmed.equalsIgnoreCase("Office")) {
            // Plain "Office" differs in length from "Common Office", "Office Room", "Office
            // Appliances" and "Office/House moving", so each of those reaches its own branch and
            // only the single word lands here.
            return context.getResources().getString(R.string.txt_office);
        } else if (categoryTrimmed.equalsIgnoreCase("Office Room")) {
            return context.getResources().getString(R.string.txt_office_room);
        } else if (categoryTrimmed.equalsIgnoreCase("Residential Land")) {
            return context.getResources().getString(R.string.txt_residential_land);
        } else if (categoryTrimmed.equalsIgnoreCase("Retail shop")) {
            return context.getResources().getString(R.string.txt_retail_shop);
        } else if (categoryTrimmed.equalsIgnoreCase("Semi-D")) {
            // "Semi-D" needs the hyphen; "semi-d" matches through case folding, but "Semi D" and
            // "SemiD" are returned unchanged.
            return context.getResources().getString(R.string.txt_semi_d);
        } else if (categoryTrimmed.equalsIgnoreCase("Shop-office")) {
            return context.getResources().getString(R.string.txt_shop_office);
        } else if (categoryTrimmed.equalsIgnoreCase("Shoplot")) {
            return context.getResources().getString(R.string.txt_shoplot);
        } else if (categoryTrimmed.equalsIgnoreCase("Terrace House")) {
            return context.getResources().getString(R.string.txt_terrace_house);
        } else if (categoryTrimmed.equalsIgnoreCase("Townhouse")) {
            // This is the last category branch. An input that has failed every test above, such as
            // "Terrace" or "Town House", skips this one too and goes on to the plain return below.
            return context.getResources().getString(R.string.txt_townhouse);
        }
        // Fallback for unmatched labels: the trimmed text keeps its original case, so "  bakery "
        // returns "bakery", not "Bakery". The caller cannot tell a pass-through from a translation
        // by the value alone. In a language whose resource text equals the English label, both
        // cases give the same string.
        return categoryTrimmed;
    }

    /**
     * Maps a country name to its translated display text in the same way translateCategory handles
     * categories: trim, compare each literal ignoring case, return the paired resource on the
     * first equal literal, and otherwise return the trimmed input. Only full English names as
     * written below are recognised. Codes such as "MY" or "US", or other spellings, are returned
     * unchanged.
     */
    public static String translateCountry(Context context, String country) {
        // As in the category method, a null country throws NullPointerException here, and a blank
        // one becomes "" and passes through the whole chain to be returned as "". Only leading and
        // trailing characters at or below U+0020 are removed.
        String countryTrimmed = country.trim();
        // The branches run in A-to-Z order of country name. Because every test compares the whole
        // string, the order affects only how many comparisons run, not which branch matches. A
        // name near the end, or an unknown name, costs the most comparisons.
        if (countryTrimmed.equalsIgnoreCase("Afghanistan")) {
            // Example: "afghanistan " trims to "afghanistan", equals "Afghanistan" ignoring case
            // on the first test, and returns txt_country_afghanistan in the current language.
            return context.getResources().getString(R.string.txt_country_afghanistan);
        } else if (countryTrimmed.equalsIgnoreCase("Albania")) {
            return context.getResources().getString(R.string.txt_country_albania);
        } else if (countryTrimmed.equalsIgnoreCase("Algeria")) {
            return context.getResources().getString(R.string.txt_country_algeria);
        } else if (countryTrimmed.equalsIgnoreCase("American Samoa")) {
            return context.getResources().getString(R.string.txt_country_american_samoa);
        } else if (countryTrimmed.equalsIgnoreCase("Andorra")) {
            return context.getResources().getString(R.string.txt_country_andorra);
        } else if (countryTrimmed.equalsIgnoreCase("Angola")) {
            return context.getResources().getString(R.string.txt_country_angola);
        } else if (countryTrimmed.equalsIgnoreCase("Anguilla")) {
            return context.getResources().getString(R.string.txt_country_anguilla);
        } else if (countryTrimmed.equalsIgnoreCase("Antarctica")) {
            return context.getResources().getString(R.string.txt_country_antarctica);
        } else if (countryTrimmed.equalsIgnoreCase("Antigua and Barbuda")) {
            return context.getResources().getString(R.string.txt_country_antigua_and_barbuda);
        } else if (countryTrimmed.equalsIgnoreCase("Argentina")) {
            return context.getResources().getString(R.string.txt_country_argentina);
        } else if (countryTrimmed.equalsIgnoreCase("Armenia")) {
            return context.getResources().getString(R.string.txt_country_armenia);
        } else if (countryTrimmed.equalsIgnoreCase("Aruba")) {
            return context.getResources().getString(R.string.txt_country_aruba);
        } else if (countryTrimmed.equalsIgnoreCase("Australia")) {
            return context.getResources().getString(R.string.txt_country_australia);
        } else if (countryTrimmed.equalsIgnoreCase("Austria")) {
            return context.getResources().getString(R.string.txt_country_austria);
        } else if (countryTrimmed.equalsIgnoreCase("Azerbaijan")) {
            return context.getResources().getString(R.string.txt_country_azerbaijan);
        } else if (countryTrimmed.equalsIgnoreCase("Bahamas")) {
            return context.getResources().getString(R.string.txt_country_bahamas);
        } else if (countryTrimmed.equalsIgnoreCase("Bahrain")) {
            return context.getResources().getString(R.string.txt_country_bahrain);
        } else if (countryTrimmed.equalsIgnoreCase("Bangladesh")) {
            return context.getResources().getString(R.string.txt_country_bangladesh);
        } else if (countryTrimmed.equalsIgnoreCase("Barbados")) {
            return context.getResources().getString(R.string.txt_country_barbados);
        } else if (countryTrimmed.equalsIgnoreCase("Belarus")) {
            return context.getResources().getString(R.string.txt_country_belarus);
        } else if (countryTrimmed.equalsIgnoreCase("Belgium")) {
            return context.getResources().getString(R.string.txt_country_belgium);
        } else if (countryTrimmed.equalsIgnoreCase("Belize")) {
            return context.getResources().getString(R.string.txt_country_belize);
        } else if (countryTrimmed.equalsIgnoreCase("Benin")) {
            return context.getResources().getString(R.string.txt_country_benin);
        } else if (countryTrimmed.equalsIgnoreCase("Bermuda")) {
            return context.getResources().getString(R.string.txt_country_bermuda);
        } else if (countryTrimmed.equalsIgnoreCase("Bhutan")) {
            return context.getResources().getString(R.string.txt_country_bhutan);
        } else if (countryTrimmed.equalsIgnoreCase("Bolivia")) {
            return context.getResources().getString(R.string.txt_country_bolivia);
        } else if (countryTrimmed.equalsIgnoreCase("Bosnia Hercegovina")) {
            // The literal is "Bosnia Hercegovina", with no "and" and with this spelling. Input
            // such as "Bosnia and Herzegovina" differs in length and letters, matches no branch,
            // and is returned as typed.
            return context.getResources().getString(R.string.txt_country_bosnia_hercegovina);
        } else if (countryTrimmed.equalsIgnoreCase("Botswana")) {
            return context.getResources().getString(R.string.txt_country_botswana);
        } else if (countryTrimmed.equalsIgnoreCase("Bouvet Island")) {
            return context.getResources().getString(R.string.txt_country_bouvet_island);
        } else if (countryTrimmed.equalsIgnoreCase("Brazil")) {
            return context.getResources().getString(R.string.txt_country_brazil);
        } else if (countryTrimmed.equalsIgnoreCase("British Indian Ocean Territory")) {
            return context.getResources().getString(R.string.txt_country_british_indian_ocean_territory);
        } else if (countryTrimmed.equalsIgnoreCase("Brunei Darussalam")) {
            return context.getResources().getString(R.string.txt_country_brunei_darussalam);
        } else if (countryTrimmed.equalsIgnoreCase("Bulgaria")) {
            return context.getResources().getString(R.string.txt_country_bulgaria);
        } else if (countryTrimmed.equalsIgnoreCase("Burkina Faso")) {
            return context.getResources().getString(R.string.txt_country_burkina_faso);
        } else if (countryTrimmed.equalsIgnoreCase("Burundi")) {
            return context.getResources().getString(R.string.txt_country_burundi);
        } else if (countryTrimmed.equalsIgnoreCase("Cambodia")) {
            return context.getResources().getString(R.string.txt_country_cambodia);
        } else if (countryTrimmed.equalsIgnoreCase("Cameroon")) {
            return context.getResources().getString(R.string.txt_country_cameroon);
        } else if (countryTrimmed.equalsIgnoreCase("Canada")) {
            return context.getResources().getString(R.string.txt_country_canada);
        } else if (countryTrimmed.equalsIgnoreCase("Cape Verde")) {
            return context.getResources().getString(R.string.txt_country_cape_verde);
        } else if (countryTrimmed.equalsIgnoreCase("Cayman Islands")) {
            return context.getResources().getString(R.string.txt_country_cayman_islands);
        } else if (countryTrimmed.equalsIgnoreCase("Central African Republic")) {
            return context.getResources().getString(R.string.txt_country_central_african_republic);
        } else if (countryTrimmed.equalsIgnoreCase("Chad")) {
            return context.getResources().getString(R.string.txt_country_chad);
        } else if (countryTrimmed.equalsIgnoreCase("Chile")) {
            return context.getResources().getString(R.string.txt_country_chile);
        } else if (countryTrimmed.equalsIgnoreCase("China")) {
            return context.getResources().getString(R.string.txt_country_china);
        } else if (countryTrimmed.equalsIgnoreCase("Christmas Island")) {
            return context.getResources().getString(R.string.txt_country_christmas_island);
        } else if (countryTrimmed.equalsIgnoreCase("Cocos (Keeling) Islands")) {
            // Parentheses and the inner word are part of the literal. Input must be "Cocos
            // (Keeling) Islands"; "Cocos Islands" or "Keeling Islands" fall through unchanged.
            return context.getResources().getString(R.string.txt_country_cocos_keeling_sslands);
        } else if (countryTrimmed.equalsIgnoreCase("Colombia")) {
            return context.getResources().getString(R.string.txt_country_colombia);
        } else if (countryTrimmed.equalsIgnoreCase("Comoros")) {
            return context.getResources().getString(R.string.txt_country_comoros);
        } else if (countryTrimmed.equalsIgnoreCase("Congo")) {
            return context.getResources().getString(R.string.txt_country_congo);
        } else if (countryTrimmed.equalsIgnoreCase("Cook Islands")) {
            return context.getResources().getString(R.string.txt_country_cook_islands);
        } else if (countryTrimmed.equalsIgnoreCase("Costa Rica")) {
            return context.getResources().getString(R.string.txt_country_costa_rica);
        } else if (countryTrimmed.equalsIgnoreCase("Cote D'ivoire")) {
            // The apostrophe here is the plain ASCII character. A typographic right quote
            // (U+2019), or an accented "Côte", makes the strings differ, because equalsIgnoreCase
            // folds case only and does not strip accents, so such input is returned untranslated.
            return context.getResources().getString(R.string.txt_country_cote_divoire);
        } else if (countryTrimmed.equalsIgnoreCase("Croatia")) {
            return context.getResources().getString(R.string.txt_country_croatia);
        } else if (countryTrimmed.equalsIgnoreCase("Cuba")) {
            return context.getResources().getString(R.string.txt_country_cuba);
        } else if (countryTrimmed.equalsIgnoreCase("Cyprus")) {
            return context.getResources().getString(R.string.txt_country_cyprus);
        } else if (countryTrimmed.equalsIgnoreCase("Czech Republic")) {
            return context.getResources().getString(R.string.txt_country_czech_republic);
        } else if (countryTrimmed.equalsIgnoreCase("Denmark")) {
            return context.getResources().getString(R.string.txt_country_denmark);
        } else if (countryTrimmed.equalsIgnoreCase("Djibouti")) {
            return context.getResources().getString(R.string.txt_country_djibouti);
        } else if (countryTrimmed.equalsIgnoreCase("Dominica")) {
            // "Dominica" and "Dominican Republic" share a prefix but differ in length, so
            // "Dominican Republic" fails this test and stops at its own branch, two tests later.
            return context.getResources().getString(R.string.txt_country_dominica);
        } else if (countryTrimmed.equalsIgnoreCase("Dominican Republic")) {
            return context.getResources().getString(R.string.txt_country_dominican_republic);
        } else if (countryTrimmed.equalsIgnoreCase("East Timor")) {
            return context.getResources().getString(R.string.txt_country_east_timor);
        } else if (countryTrimmed.equalsIgnoreCase("Ecuador")) {
            return context.getResources().getString(R.string.txt_country_ecuador);
        } else if (countryTrimmed.equalsIgnoreCase("Egypt")) {
            return context.getResources().getString(R.string.txt_country_egypt);
        } else if (countryTrimmed.equalsIgnoreCase("EL Salvador")) {
            // The literal keeps an upper-case "EL", but case is ignored, so the usual "El
            // Salvador" matches and returns txt_country_el_salvador.
            return context.getResources().getString(R.string.txt_country_el_salvador);
        } else if (countryTrimmed.equalsIgnoreCase("Equatorial Guinea")) {
            return context.getResources().getString(R.string.txt_country_equatorial_guinea);
        } else if (countryTrimmed.equalsIgnoreCase("Eritrea")) {
            return context.getResources().getString(R.string.txt_country_eritrea);
        } else if (countryTrimmed.equalsIgnoreCase("Estonia")) {
            return context.getResources().getString(R.string.txt_country_estonia);
        } else if (countryTrimmed.equalsIgnoreCase("Ethiopia")) {
            return context.getResources().getString(R.string.txt_country_ethiopia);
        } else if (countryTrimmed.equalsIgnoreCase("Falkland Islands (Malvinas)")) {
            return context.getResources().getString(R.string.txt_country_falkland_islands_malvinas);
        } else if (countryTrimmed.equalsIgnoreCase("Faroe Islands")) {
            return context.getResources().getString(R.string.txt_country_faroe_islands);
        } else if (countryTrimmed.equalsIgnoreCase("Fiji")) {
            return context.getResources().getString(R.string.txt_country_fiji);
        } else if (countryTrimmed.equalsIgnoreCase("Finland")) {
            return context.getResources().getString(R.string.txt_country_finland);
        } else if (countryTrimmed.equalsIgnoreCase("France")) {
            return context.getResources().getString(R.string.txt_country_france);
        } else if (countryTrimmed.equalsIgnoreCase("French Guiana")) {
            return context.getResources().getString(R.string.txt_country_french_guiana);
        } else if (countryTrimmed.equalsIgnoreCase("French Polynesia")) {
            return context.getResources().getString(R.string.txt_country_french_polynesia);
        } else if (countryTrimmed.equalsIgnoreCase("French Southern Territories")) {
            return context.getResources().getString(R.string.txt_country_french_southern_territories);
        } else if (countryTrimmed.equalsIgnoreCase("Gabon")) {
            return context.getResources().getString(R.string.txt_country_gabon);
        } else if (countryTrimmed.equalsIgnoreCase("Gambia")) {
            return context.getResources().getString(R.string.txt_country_gambia);
        } else if (countryTrimmed.equalsIgnoreCase("Georgia")) {
            return context.getResources().getString(R.string.txt_country_georgia);
        } else if (countryTrimmed.equalsIgnoreCase("Germany")) {
            return context.getResources().getString(R.string.txt_country_germany);
        } else if (countryTrimmed.equalsIgnoreCase("Ghana")) {
            return context.getResources().getString(R.string.txt_country_ghana);
        } else if (countryTrimmed.equalsIgnoreCase("Gibraltar")) {
            return context.getResources().getString(R.string.txt_country_gibraltar);
        } else if (countryTrimmed.equalsIgnoreCase("Greece")) {
            return context.getResources().getString(R.string.txt_country_greece);
        } else if (countryTrimmed.equalsIgnoreCase("Greenland")) {
            return context.getResources().getString(R.string.txt_country_greenland);
        } else if (countryTrimmed.equalsIgnoreCase("Grenada")) {
            return context.getResources().getString(R.string.txt_country_grenada);
        } else if (countryTrimmed.equalsIgnoreCase("Guadeloupe")) {
            return context.getResources().getString(R.string.txt_country_guadeloupe);
        } else if (countryTrimmed.equalsIgnoreCase("Guam")) {
            return context.getResources().getString(R.string.txt_country_guam);
        } else if (countryTrimmed.equalsIgnoreCase("Guatemala")) {
            return context.getResources().getString(R.string.txt_country_guatemala);
        } else if (countryTrimmed.equalsIgnoreCase("Guinea")) {
            return context.getResources().getString(R.string.txt_country_guinea);
        } else if (countryTrimmed.equalsIgnoreCase("Guinea-Bissau")) {
            // "Guinea", "Guinea-Bissau", "Equatorial Guinea" and "Papua New Guinea" are all
            // separate literals. Only the exact hyphenated form reaches this branch, and "Guinea
            // Bissau" without the hyphen is returned unchanged.
            return context.getResources().getString(R.string.txt_country_guinea_bissau);
        } else if (countryTrimmed.equalsIgnoreCase("Guyana")) {
            return context.getResources().getString(R.string.txt_country_guyana);
        } else if (countryTrimmed.equalsIgnoreCase("Haiti")) {
            return context.getResources().getString(R.string.txt_country_haiti);
        } else if (countryTrimmed.equalsIgnoreCase("Heard and Mc Donald Islands")) {
            return context.getResources().getString(R.string.txt_country_heard_and_mc_donald_islands);
        } else if (countryTrimmed.equalsIgnoreCase("Honduras")) {
            return context.getResources().getString(R.string.txt_country_honduras);
        } else if (countryTrimmed.equalsIgnoreCase("Hong Kong")) {
            return context.getResources().getString(R.string.txt_country_hong_kong);
        } else if (countryTrimmed.equalsIgnoreCase("Hungary")) {
            return context.getResources().getString(R.string.txt_country_hungary);
        } else if (countryTrimmed.equalsIgnoreCase("Iceland")) {
            return context.getResources().getString(R.string.txt_country_iceland);
        } else if (countryTrimmed.equalsIgnoreCase("India")) {
            return context.getResources().getString(R.string.txt_country_india);
        } else if (countryTrimmed.equalsIgnoreCase("Indonesia")) {
            return context.getResources().getString(R.string.txt_country_indonesia);
        } else if (countryTrimmed.equalsIgnoreCase("Iran")) {
            return context.getResources().getString(R.string.txt_country_iran);
        } else if (countryTrimmed.equalsIgnoreCase("Iraq")) {
            return context.getResources().getString(R.string.txt_country_iraq);
        } else if (countryTrimmed.equalsIgnoreCase("Ireland")) {
            return context.getResources().getString(R.string.txt_country_ireland);
        } else if (countryTrimmed.equalsIgnoreCase("Israel")) {
            return context.getResources().getString(R.string.txt_country_israel);
        } else if (countryTrimmed.equalsIgnoreCase("Italy")) {
            return context.getResources().getString(R.string.txt_country_italy);
        } else if (countryTrimmed.equalsIgnoreCase("Jamaica")) {
            return context.getResources().getString(R.string.txt_country_jamaica);
        } else if (countryTrimmed.equalsIgnoreCase("Japan")) {
            return context.getResources().getString(R.string.txt_country_japan);
        } else if (countryTrimmed.equalsIgnoreCase("Jordan")) {
            return context.getResources().getString(R.string.txt_country_jordan);
        } else if (countryTrimmed.equalsIgnoreCase("Kazakhstan")) {
            return context.getResources().getString(R.string.txt_country_kazakhstan);
        } else if (countryTrimmed.equalsIgnoreCase("Kenya")) {
            return context.getResources().getString(R.string.txt_country_kenya);
        } else if (countryTrimmed.equalsIgnoreCase("Kiribati")) {
            return context.getResources().getString(R.string.txt_country_kiribati);
        } else if (countryTrimmed.equalsIgnoreCase("Korea (North)")) {
            // Both Koreas use the "Korea (North)" and "Korea (South)" forms. "North Korea" or
            // "South Korea" are not recognised and pass through untranslated.
            return context.getResources().getString(R.string.txt_country_korea_north);
        } else if (countryTrimmed.equalsIgnoreCase("Korea (South)")) {
            return context.getResources().getString(R.string.txt_country_korea_south);
        } else if (countryTrimmed.equalsIgnoreCase("Kuwait")) {
            return context.getResources().getString(R.string.txt_country_kuwait);
        } else if (countryTrimmed.equalsIgnoreCase("Kyrgyzstan")) {
            return context.getResources().getString(R.string.txt_country_kyrgyzstan);
        } else if (countryTrimmed.equalsIgnoreCase("Laos")) {
            return context.getResources().getString(R.string.txt_country_laos);
        } else if (countryTrimmed.equalsIgnoreCase("Latvia")) {
            return context.getResources().getString(R.string.txt_country_latvia);
        } else if (countryTrimmed.equalsIgnoreCase("Lebanon")) {
            return context.getResources().getString(R.string.txt_country_lebanon);
        } else if (countryTrimmed.equalsIgnoreCase("Lesotho")) {
            return context.getResources().getString(R.string.txt_country_lesotho);
        } else if (countryTrimmed.equalsIgnoreCase("Liberia")) {
            return context.getResources().getString(R.string.txt_country_liberia);
        } else if (countryTrimmed.equalsIgnoreCase("Libyan Arab Jamahiriya")) {
            return context.getResources().getString(R.string.txt_country_libyan_arab_jamahiriya);
        } else if (countryTrimmed.equalsIgnoreCase("Liechtenstein")) {
            return context.getResources().getString(R.string.txt_country_liechtenstein);
        } else if (countryTrimmed.equalsIgnoreCase("Lithuania")) {
            return context.getResources().getString(R.string.txt_country_lithuania);
        } else if (countryTrimmed.equalsIgnoreCase("Luxembourg")) {
            return context.getResources().getString(R.string.txt_country_luxembourg);
        } else if (countryTrimmed.equalsIgnoreCase("Macau")) {
            return context.getResources().getString(R.string.txt_country_macau);
        } else if (countryTrimmed.equalsIgnoreCase("Macedonia")) {
            return context.getResources().getString(R.string.txt_country_macedonia);
        } else if (countryTrimmed.equalsIgnoreCase("Madagascar")) {
            return context.getResources().getString(R.string.txt_country_madagascar);
        } else if (countryTrimmed.equalsIgnoreCase("Malawi")) {
            return context.getResources().getString(R.string.txt_country_malawi);
        } else if (countryTrimmed.equalsIgnoreCase("Malaysia")) {
            // Example: "MALAYSIA" equals "Malaysia" ignoring case and returns
            // txt_country_malaysia. Input " Malaysia." with a trailing dot keeps the dot after
            // trim and is returned unchanged as "Malaysia.".
            return context.getResources().getString(R.string.txt_country_malaysia);
        } else if (countryTrimmed.equalsIgnoreCase("Maldives")) {
            return context.getResources().getString(R.string.txt_country_maldives);
        } else if (countryTrimmed.equalsIgnoreCase("Mali")) {
            return context.getResources().getString(R.string.txt_country_mali);
        } else if (countryTrimmed.equalsIgnoreCase("Malta")) {
            return context.getResources().getString(R.string.txt_country_malta);
        } else if (countryTrimmed.equalsIgnoreCase("Marshall Islands")) {
            return context.getResources().getString(R.string.txt_country_marshall_islands);
        } else if (countryTrimmed.equalsIgnoreCase("Martinique")) {
            return context.getResources().getString(R.string.txt_country_martinique);
        } else if (countryTrimmed.equalsIgnoreCase("Mauritania")) {
            return context.getResources().getString(R.string.txt_country_mauritania);
        } else if (countryTrimmed.equalsIgnoreCase("Mauritius")) {
            return context.getResources().getString(R.string.txt_country_mauritius);
        } else if (countryTrimmed.equalsIgnoreCase("Mayotte")) {
            return context.getResources().getString(R.string.txt_country_mayotte);
        } else if (countryTrimmed.equalsIgnoreCase("Mexico")) {
            return context.getResources().getString(R.string.txt_country_mexico);
        } else if (countryTrimmed.equalsIgnoreCase("Micronesia")) {
            return context.getResources().getString(R.string.txt_country_micronesia);
        } else if (countryTrimmed.equalsIgnoreCase("Monaco")) {
            return context.getResources().getString(R.string.txt_country_monaco);
        } else if (countryTrimmed.equalsIgnoreCase("Mongolia")) {
            return context.getResources().getString(R.string.txt_country_mongolia);
        } else if (countryTrimmed.equalsIgnoreCase("Montserrat")) {
            return context.getResources().getString(R.string.txt_country_montserrat);
        } else if (countryTrimmed.equalsIgnoreCase("Morocco")) {
            return context.getResources().getString(R.string.txt_country_morocco);
        } else if (countryTrimmed.equalsIgnoreCase("Mozambique")) {
            return context.getResources().getString(R.string.txt_country_mozambique);
        } else if (countryTrimmed.equalsIgnoreCase("Myanmar")) {
            return context.getResources().getString(R.string.txt_country_myanmar);
        } else if (countryTrimmed.equalsIgnoreCase("Namibia")) {
            return context.getResources().getString(R.string.txt_country_namibia);
        } else if (countryTrimmed.equalsIgnoreCase("Nauru")) {
            return context.getResources().getString(R.string.txt_country_nauru);
        } else if (countryTrimmed.equalsIgnoreCase("Nepal")) {
            return context.getResources().getString(R.string.txt_country_nepal);
        } else if (countryTrimmed.equalsIgnoreCase("Netherlands")) {
            return context.getResources().getString(R.string.txt_country_netherlands);
        } else if (countryTrimmed.equalsIgnoreCase("Netherlands Antilles")) {
            // "Netherlands Antilles" follows plain "Netherlands". "Netherlands" is shorter, so it
            // stops at its own branch one test earlier and never reaches this one.
            return context.getResources().getString(R.string.txt_country_netherlands_antilles);
        } else if (countryTrimmed.equalsIgnoreCase("New Caledonia")) {
            return context.getResources().getString(R.string.txt_country_new_caledonia);
        } else if (countryTrimmed.equalsIgnoreCase("New Zealand")) {
            return context.getResources().getString(R.string.txt_country_new_zealand);
        } else if (countryTrimmed.equalsIgnoreCase("Nicaragua")) {
            return context.getResources().getString(R.string.txt_country_nicaragua);
        } else if (countryTrimmed.equalsIgnoreCase("Niger")) {
            return context.getResources().getString(R.string.txt_country_niger);
        } else if (countryTrimmed.equalsIgnoreCase("Nigeria")) {
            // "Niger" and "Nigeria" differ by one trailing letter. Whole-string comparison keeps
            // them apart: "Nigeria" fails the "Niger" test on length and resolves here.
            return context.getResources().getString(R.string.txt_country_nigeria);
        } else if (countryTrimmed.equalsIgnoreCase("Niue")) {
            return context.getResources().getString(R.string.txt_country_niue);
        } else if (countryTrimmed.equalsIgnoreCase("Norfolk Island")) {
            return context.getResources().getString(R.string.txt_country_norfolk_island);
        } else if (countryTrimmed.equalsIgnoreCase("Northern Mariana Islands")) {
            return context.getResources().getString(R.string.txt_country_northern_mariana_islands);
        } else if (countryTrimmed.equalsIgnoreCase("Norway")) {
            return context.getResources().getString(R.string.txt_country_norway);
        } else if (countryTrimmed.equalsIgnoreCase("Oman")) {
            return context.getResources().getString(R.string.txt_country_oman);
        } else if (countryTrimmed.equalsIgnoreCase("Pakistan")) {
            return context.getResources().getString(R.string.txt_country_pakistan);
        } else if (countryTrimmed.equalsIgnoreCase("Palau")) {
            return context.getResources().getString(R.string.txt_country_palau);
        } else if (countryTrimmed.equalsIgnoreCase("Palestinian Territory, Occupied")) {
            // The comma and the word order belong to the literal "Palestinian Territory,
            // Occupied". Any other wording, including one without the comma, is returned
            // unchanged.
            return context.getResources().getString(R.string.txt_country_palestinian_territory_occupied);
        } else if (countryTrimmed.equalsIgnoreCase("Panama")) {
            return context.getResources().getString(R.string.txt_country_panama);
        } else if (countryTrimmed.equalsIgnoreCase("Papua New Guinea")) {
            return context.getResources().getString(R.string.txt_country_papua_new_guinea);
        } else if (countryTrimmed.equalsIgnoreCase("Paraguay")) {
            return context.getResources().getString(R.string.txt_country_paraguay);
        } else if (countryTrimmed.equalsIgnoreCase("Peru")) {
            return context.getResources().getString(R.string.txt_country_peru);
        } else if (countryTrimmed.equalsIgnoreCase("Philippines")) {
            return context.getResources().getString(R.string.txt_country_philippines);
        } else if (countryTrimmed.equalsIgnoreCase("Pitcairn")) {
            return context.getResources().getString(R.string.txt_country_pitcairn);
        } else if (countryTrimmed.equalsIgnoreCase("Poland")) {
            return context.getResources().getString(R.string.txt_country_poland);
        } else if (countryTrimmed.equalsIgnoreCase("Portugal")) {
            return context.getResources().getString(R.string.txt_country_portugal);
        } else if (countryTrimmed.equalsIgnoreCase("Puerto Rico")) {
            return context.getResources().getString(R.string.txt_country_puerto_rico);
        } else if (countryTrimmed.equalsIgnoreCase("Qatar")) {
            return context.getResources().getString(R.string.txt_country_qatar);
        } else if (countryTrimmed.equalsIgnoreCase("Republic Of Moldova")) {
            return context.getResources().getString(R.string.txt_country_republic_of_moldova);
        } else if (countryTrimmed.equalsIgnoreCase("Reunion")) {
            return context.getResources().getString(R.string.txt_country_reunion);
        } else if (countryTrimmed.equalsIgnoreCase("Romania")) {
            return context.getResources().getString(R.string.txt_country_romania);
        } else if (countryTrimmed.equalsIgnoreCase("Russia")) {
            return context.getResources().getString(R.string.txt_country_russia);
        } else if (countryTrimmed.equalsIgnoreCase("Rwanda")) {
            return context.getResources().getString(R.string.txt_country_rwanda);
        } else if (countryTrimmed.equalsIgnoreCase("Saint Kitts And Nevis")) {
            return context.getResources().getString(R.string.txt_country_saint_kitts_and_nevis);
        } else if (countryTrimmed.equalsIgnoreCase("Saint Lucia")) {
            return context.getResources().getString(R.string.txt_country_saint_lucia);
        } else if (countryTrimmed.equalsIgnoreCase("Saint Vincent and The Grenadines")) {
            return context.getResources().getString(R.string.txt_country_saint_vincent_and_the_grenadines);
        } else if (countryTrimmed.equalsIgnoreCase("Samoa")) {
            return context.getResources().getString(R.string.txt_country_samoa);
        } else if (countryTrimmed.equalsIgnoreCase("San Marino")) {
            return context.getResources().getString(R.string.txt_country_san_marino);
        } else if (countryTrimmed.equalsIgnoreCase("Sao Tome and Principe")) {
            return context.getResources().getString(R.string.txt_country_sao_tome_and_principe);
        } else if (countryTrimmed.equalsIgnoreCase("Saudi Arabia")) {
            return context.getResources().getString(R.string.txt_country_saudi_arabia);
        } else if (countryTrimmed.equalsIgnoreCase("Senegal")) {
            return context.getResources().getString(R.string.txt_country_senegal);
        } else if (countryTrimmed.equalsIgnoreCase("Seychelles")) {
            return context.getResources().getString(R.string.txt_country_seychelles);
        } else if (countryTrimmed.equalsIgnoreCase("Sierra Leone")) {
            return context.getResources().getString(R.string.txt_country_sierra_leone);
        } else if (countryTrimmed.equalsIgnoreCase("Singapore")) {
            return context.getResources().getString(R.string.txt_country_singapore);
        } else if (countryTrimmed.equalsIgnoreCase("Slovakia")) {
            return context.getResources().getString(R.string.txt_country_slovakia);
        } else if (countryTrimmed.equalsIgnoreCase("Slovenia")) {
            return context.getResources().getString(R.string.txt_country_slovenia);
        } else if (countryTrimmed.equalsIgnoreCase("Solomon Islands")) {
            return context.getResources().getString(R.string.txt_country_solomon_islands);
        } else if (countryTrimmed.equalsIgnoreCase("Somalia")) {
            return context.getResources().getString(R.string.txt_country_somalia);
        } else if (countryTrimmed.equalsIgnoreCase("South Africa")) {
            return context.getResources().getString(R.string.txt_country_south_africa);
        } else if (countryTrimmed.equalsIgnoreCase("South Georgia And South Sandwich Islands")) {
            return context.getResources().getString(R.string.txt_country_south_georgia_and_south_sandwich_islands);
        } else if (countryTrimmed.equalsIgnoreCase("Spain")) {
            return context.getResources().getString(R.string.txt_country_spain);
        } else if (countryTrimmed.equalsIgnoreCase("Sri Lanka")) {
            return context.getResources().getString(R.string.txt_country_sri_lanka);
        } else if (countryTrimmed.equalsIgnoreCase("St. Helena")) {
            // This literal uses the abbreviation "St." with a dot, as does "St. Pierre and
            // Miquelon", whereas "Saint Lucia" and "Saint Kitts And Nevis" use the full word.
            // "Saint Helena" therefore matches no branch and passes through.
            return context.getResources().getString(R.string.txt_country_st_helena);
        } else if (countryTrimmed.equalsIgnoreCase("St. Pierre and Miquelon")) {
            return context.getResources().getString(R.string.txt_country_st_pierre_and_miquelon);
        } else if (countryTrimmed.equalsIgnoreCase("Sudan")) {
            return context.getResources().getString(R.string.txt_country_sudan);
        } else if (countryTrimmed.equalsIgnoreCase("Suriname")) {
            return context.getResources().getString(R.string.txt_country_suriname);
        } else if (countryTrimmed.equalsIgnoreCase("Svalbard and Jan Mayen Islands")) {
            return context.getResources().getString(R.string.txt_country_svalbard_and_jan_mayen_islands);
        } else if (countryTrimmed.equalsIgnoreCase("Swaziland")) {
            return context.getResources().getString(R.string.txt_country_swaziland);
        } else if (countryTrimmed.equalsIgnoreCase("Sweden")) {
            return context.getResources().getString(R.string.txt_country_sweden);
        } else if (countryTrimmed.equalsIgnoreCase("Switzerland")) {
            return context.getResources().getString(R.string.txt_country_switzerland);
        } else if (countryTrimmed.equalsIgnoreCase("Syrian Arab Republic")) {
            return context.getResources().getString(R.string.txt_country_syrian_arab_republic);
        } else if (countryTrimmed.equalsIgnoreCase("Taiwan")) {
            return context.getResources().getString(R.string.txt_country_taiwan);
        } else if (countryTrimmed.equalsIgnoreCase("Tajikistan")) {
            return context.getResources().getString(R.string.txt_country_tajikistan);
        } else if (countryTrimmed.equalsIgnoreCase("Tanzania")) {
            return context.getResources().getString(R.string.txt_country_tanzania);
        } else if (countryTrimmed.equalsIgnoreCase("Thailand")) {
            return context.getResources().getString(R.string.txt_country_thailand);
        } else if (countryTrimmed.equalsIgnoreCase("TOGO")) {
            // The literal is written in capitals, but case folding lets "Togo" and "togo" match
            // and return txt_country_togo.
            return context.getResources().getString(R.string.txt_country_togo);
        } else if (countryTrimmed.equalsIgnoreCase("Tokelau")) {
            return context.getResources().getString(R.string.txt_country_tokelau);
        } else if (countryTrimmed.equalsIgnoreCase("Tonga")) {
            return context.getResources().getString(R.string.txt_country_tonga);
        } else if (countryTrimmed.equalsIgnoreCase("Trinidad and Tobago")) {
            return context.getResources().getString(R.string.txt_country_trinidad_and_tobago);
        } else if (countryTrimmed.equalsIgnoreCase("Tunisia")) {
            return context.getResources().getString(R.string.txt_country_tunisia);
        } else if (countryTrimmed.equalsIgnoreCase("Turkey")) {
            return context.getResources().getString(R.string.txt_country_turkey);
        } else if (countryTrimmed.equalsIgnoreCase("Turkmenistan")) {
            return context.getResources().getString(R.string.txt_country_turkmenistan);
        } else if (countryTrimmed.equalsIgnoreCase("Turks and Caicos Islands")) {
            return context.getResources().getString(R.string.txt_country_turks_and_caicos_islands);
        } else if (countryTrimmed.equalsIgnoreCase("Tuvalu")) {
            return context.getResources().getString(R.string.txt_country_tuvalu);
        } else if (countryTrimmed.equalsIgnoreCase("Uganda")) {
            return context.getResources().getString(R.string.txt_country_uganda);
        } else if (countryTrimmed.equalsIgnoreCase("Ukraine")) {
            return context.getResources().getString(R.string.txt_country_ukraine);
        } else if (countryTrimmed.equalsIgnoreCase("United Arab Emirates")) {
            return context.getResources().getString(R.string.txt_country_united_arab_mirates);
        } else if (countryTrimmed.equalsIgnoreCase("United Kingdom")) {
            return context.getResources().getString(R.string.txt_country_united_kingdom);
        } else if (countryTrimmed.equalsIgnoreCase("United States")) {
            // "United States" and "United States Minor Outlying Islands" are separate. The shorter
            // name stops here. "USA", "US" and "United States of America" are not listed and are
            // returned unchanged.
            return context.getResources().getString(R.string.txt_country_united_states);
        } else if (countryTrimmed.equalsIgnoreCase("United States Minor Outlying Islands")) {
            return context.getResources().getString(R.string.txt_country_united_states_minor_outlying_islands);
        } else if (countryTrimmed.equalsIgnoreCase("Uruguay")) {
            return context.getResources().getString(R.string.txt_country_uruguay);
        } else if (countryTrimmed.equalsIgnoreCase("Uzbekistan")) {
            return context.getResources().getString(R.string.txt_country_uzbekistan);
        } else if (countryTrimmed.equalsIgnoreCase("Vanuatu")) {
            return context.getResources().getString(R.string.txt_country_vanuatu);
        } else if (countryTrimmed.equalsIgnoreCase("Vatican City State (Holy See)")) {
            return context.getResources().getString(R.string.txt_country_vatican_city_state_holy_see);
        } else if (countryTrimmed.equalsIgnoreCase("Venezuela")) {
            return context.getResources().getString(R.string.txt_country_venezuela);
        } else if (countryTrimmed.equalsIgnoreCase("Vietnam")) {
            return context.getResources().getString(R.string.txt_country_vietnam);
        } else if (countryTrimmed.equalsIgnoreCase("Virgin Islands (British)")) {
            return context.getResources().getString(R.string.txt_country_virgin_islands_british);
        } else if (countryTrimmed.equalsIgnoreCase("Virgin Islands (U.S.)")) {
            // The dots inside "(U.S.)" are required. "Virgin Islands (US)" is shorter, fails this
            // test and the British one, and is returned as typed.
            return context.getResources().getString(R.string.txt_country_virgin_islands_us);
        } else if (countryTrimmed.equalsIgnoreCase("Wallis and Futuna Islands")) {
            return context.getResources().getString(R.string.txt_country_wallis_and_futuna_islands);
        } else if (countryTrimmed.equalsIgnoreCase("Western Sahara")) {
            return context.getResources().getString(R.string.txt_country_western_sahara);
        } else if (countryTrimmed.equalsIgnoreCase("Yemen")) {
            return context.getResources().getString(R.string.txt_country_yemen);
        } else if (countryTrimmed.equalsIgnoreCase("Yugoslavia")) {
            return context.getResources().getString(R.string.txt_country_yugoslavia);
        } else if (countryTrimmed.equalsIgnoreCase("Zaire")) {
            return context.getResources().getString(R.string.txt_country_zaire);
        } else if (countryTrimmed.equalsIgnoreCase("Zambia")) {
            return context.getResources().getString(R.string.txt_country_zambia);
        } else if (countryTrimmed.equalsIgnoreCase("Zimbabwe")) {
            // This is the last country test. An unknown name has by now been compared with every
            // literal above, and it falls to the plain return below.
            return context.getResources().getString(R.string.txt_country_zimbabwe);
        }
        // Fallback for unmatched countries: the trimmed input keeps its own spelling and case, so
        // " Atlantis " comes back as "Atlantis". As in translateCategory, the Context is never
        // used on this path.
        return countryTrimmed;
    }
}
