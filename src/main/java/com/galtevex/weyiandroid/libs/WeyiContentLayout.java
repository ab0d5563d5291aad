/*
 * Supplies fixed content and lookup data: a list of situation phrases, HTML strings for a waiting
 * page and four main pages, a map from two-letter region codes to dialing-code strings, the
 * default locale's country code and a sorted list of language names. The class has no fields, so
 * every call builds a new collection and instances share nothing; getAllCountryList is static and
 * needs no instance. The private helpers draw random values to produce ids, situations, service
 * types, languages and prices, and set a generated name on a provider.
 */
package com.galtevex.weyiandroid.libs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;

public class WeyiContentLayout {

    /**
     * Builds a new seven-entry list on each call, so callers may modify it; "Other" is always the
     * last entry.
     */
    public ArrayList<String> getSituationList(){
        ArrayList<String> situationList = new ArrayList<String>();
        situationList.add("I am in Restaurant");
        situationList.add("I am lost");
        situationList.add("I need some casual chat");
        situationList.add("I am in a tourist site");
        situationList.add("I am in a hotel");
        situationList.add("I want to learn this language");
        situationList.add("Other");
        return situationList;
    }

    /**
     * Adds one paragraph per entry of provider.m_interview_periods, in list order, each written as
     * start, " ~", end using their toString. With an empty list only the fixed opening and closing
     * text remain; provider and its period list must be non-null.
     */
    public String getHtmlFileToShowInInterviewWaitingPage(Provider provider){
        String content = "<html><body><h1>Contacting to Provider</h1><p>Congradulations!</p><p>YYou have successfully registered as a WEYI provider</p><p>Based on the info you provided during registration, you will get multiple interview requests from WEYI in the following time windows:</p>";
        for(TimeInterval oneintervel:provider.m_interview_periods){
            String tempString = "<p>"+oneintervel.start.toString()+" ~" +oneintervel.end.toString()+"</p>";
            content +=tempString;
        }
        content+="<p>Looking Forward to talking to you!</p></body></html>";
        return content;
    }

    /**
     * Returns the same four HTML strings in the same order, in a new list each call.
     */
    public ArrayList<String> getAllHtmlFileToShowInMainPage(){
        ArrayList<String> listS=new ArrayList<>();
        listS.add("<html><body>First Page</body></html>");
        listS.add("<html><body>Second Page</body></html>");
        listS.add("<html><body>Third Page</body></html>");
        listS.add("<html><body>Fourth Page</body></html>");
        return listS;
    }

    /**
     * Values are display strings rather than bare numbers: some carry hyphenated area codes, such
     * as "+1-268", and DO holds two codes joined by "and". Each put replaces any value already
     * stored for its key, so for a repeated key the last entry wins.
     */
    public static HashMap<String, String> getAllCountryList()
    {
        HashMap<String, String> codeList = new HashMap<String, String>();

        codeList.put("AF", "+93");
        codeList.put("AL", "+355");
        codeList.put("DZ", "+213");
        codeList.put("AD", "+376");
        codeList.put("AO", "+244");
        codeList.put("AG", "+1-268");
        codeList.put("AR", "+54");
        codeList.put("AM", "+374");
        codeList.put("AU", "+61");
        codeList.put("AT", "+43");
        codeList.put("AZ", "+994");
        codeList.put("BS", "+1-242");
        codeList.put("BH", "+973");
        codeList.put("BD", "+880");
        codeList.put("BB", "+1-246");
        codeList.put("BY", "+375");
        codeList.put("BE", "+32");
        codeList.put("BZ", "+501");
        codeList.put("BJ", "+229");
        codeList.put("BT", "+975");
        codeList.put("BO", "+591");
        codeList.put("BA", "+387");
        codeList.put("BW", "+267");
        codeList.put("BR", "+55");
        codeList.put("BN", "+673");
        codeList.put("BG", "+359");
        codeList.put("BF", "+226");
        codeList.put("BI", "+257");
        codeList.put("KH", "+855");
        codeList.put("CM", "+237");
        codeList.put("CA", "+1");
        codeList.put("CV", "+238");
        codeList.put("CF", "+236");
        codeList.put("TD", "+235");
        codeList.put("CL", "+56");
        codeList.put("CN", "+86");
        codeList.put("CO", "+57");
        codeList.put("KM", "+269");
        codeList.put("CD", "+243");
        codeList.put("CG", "+242");
        codeList.put("CR", "+506");
        codeList.put("CI", "+225");
        codeList.put("HR", "+385");
        codeList.put("CU", "+53");
        codeList.put("CY", "+357");
        codeList.put("CZ", "+420");
        codeList.put("DK", "+45");
        codeList.put("DJ", "+253");
        codeList.put("DM", "+1-767");
        codeList.put("DO", "+1-809and1-829");
        codeList.put("EC", "+593");
        codeList.put("EG", "+20");
        codeList.put("SV", "+503");
        codeList.put("GQ", "+240");
        codeList.put("ER", "+291");
        codeList.put("EE", "+372");
        codeList.put("ET", "+251");
        codeList.put("FJ", "+679");
        codeList.put("FI", "+358");
        codeList.put("FR", "+33");
        codeList.put("GA", "+241");
        codeList.put("GM", "+220");
        codeList.put("GE", "+995");
        codeList.put("DE", "+49");
        codeList.put("GH", "+233");
        codeList.put("GR", "+30");
        codeList.put("GD", "+1-473");
        codeList.put("GT", "+502");
        codeList.put("GN", "+224");
        codeList.put("GW", "+245");
        codeList.put("GY", "+592");
        codeList.put("HT", "+509");
        codeList.put("HN", "+504");
        codeList.put("HU", "+36");
        codeList.put("IS", "+354");
        codeList.put("IN", "+91");
        codeList.put("ID", "+62");
        codeList.put("IR", "+98");
        codeList.put("IQ", "+964");
        codeList.put("IE", "+353");
        codeList.put("IL", "+972");
        codeList.put("IT", "+39");
        codeList.put("JM", "+1-876");
        codeList.put("JP", "+81");
        codeList.put("JO", "+962");
        codeList.put("KZ", "+7");
        codeList.put("KE", "+254");
        codeList.put("KI", "+686");
        codeList.put("KP", "+850");
        codeList.put("KR", "+82");
        codeList.put("KW", "+965");
        codeList.put("KG", "+996");
        codeList.put("LA", "+856");
        codeList.put("LV", "+371");
        codeList.put("LB", "+961");
        codeList.put("LS", "+266");
        codeList.put("LR", "+231");
        codeList.put("LY", "+218");
        codeList.put("LI", "+423");
        codeList.put("LT", "+370");
        codeList.put("LU", "+352");
        codeList.put("MK", "+389");
        codeList.put("MG", "+261");
        codeList.put("MW", "+265");
        codeList.put("MY", "+60");
        codeList.put("MV", "+960");
        codeList.put("ML", "+223");
        codeList.put("MT", "+356");
        codeList.put("MH", "+692");
        codeList.put("MR", "+222");
        codeList.put("MU", "+230");
        codeList.put("MX", "+52");
        codeList.put("FM", "+691");
        codeList.put("MD", "+373");
        codeList.put("MC", "+377");
        codeList.put("MN", "+976");
        codeList.put("ME", "+382");
        codeList.put("MA", "+212");
        codeList.put("MZ", "+258");
        codeList.put("MM", "+95");
        codeList.put("NA", "+264");
        codeList.put("NR", "+674");
        codeList.put("NP", "+977");
        codeList.put("NL", "+31");
        codeList.put("NZ", "+64");
        codeList.put("NI", "+505");
        codeList.put("NE", "+227");
        codeList.put("NG", "+234");
        codeList.put("NO", "+47");
        codeList.put("OM", "+968");
        codeList.put("PK", "+92");
        codeList.put("PW", "+680");
        codeList.put("PA", "+507");
        codeList.put("PG", "+675");
        codeList.put("PY", "+595");
        codeList.put("PE", "+51");
        codeList.put("PH", "+63");
        codeList.put("PL", "+48");
        codeList.put("PT", "+351");
        codeList.put("QA", "+974");
        codeList.put("RO", "+40");
        codeList.put("RU", "+7");
        codeList.put("RW", "+250");
        codeList.put("KN", "+1-869");
        codeList.put("LC", "+1-758");
        codeList.put("VC", "+1-784");
        codeList.put("WS", "+685");
        codeList.put("SM", "+378");
        codeList.put("ST", "+239");
        codeList.put("SA", "+966");
        codeList.put("SN", "+221");
        codeList.put("RS", "+381");
        codeList.put("SC", "+248");
        codeList.put("SL", "+232");
        codeList.put("SG", "+65");
        codeList.put("SK", "+421");
        codeList.put("SI", "+386");
        codeList.put("SB", "+677");
        codeList.put("SO", "+252");
        codeList.put("ZA", "+27");
        codeList.put("ES", "+34");
        codeList.put("LK", "+94");
        codeList.put("SD", "+249");
        codeList.put("SR", "+597");
        codeList.put("SZ", "+268");
        codeList.put("SE", "+46");
        codeList.put("CH", "+41");
        codeList.put("SY", "+963");
        codeList.put("TJ", "+992");
        codeList.put("TZ", "+255");
        codeList.put("TH", "+66");
        codeList.put("TL", "+670");
        codeList.put("TG", "+228");
        codeList.put("TO", "+676");
        codeList.put("TT", "+1-868");
        codeList.put("TN", "+216");
        codeList.put("TR", "+90");
        codeList.put("TM", "+993");
        codeList.put("TV", "+688");
        codeList.put("UG", "+256");
        codeList.put("UA", "+380");
        codeList.put("AE", "+971");
        codeList.put("GB", "+44");
        // US and CA share "+1", as KZ and RU share "+7" and GB, GG, IM and JE share "+44", so
        // looking up a region from a code can match several keys.
        codeList.put("US", "+1");
        codeList.put("UY", "+598");
        codeList.put("UZ", "+998");
        codeList.put("VU", "+678");
        codeList.put("VA", "+379");
        codeList.put("VE", "+58");
        codeList.put("VN", "+84");
        codeList.put("YE", "+967");
        codeList.put("ZM", "+260");
        codeList.put("ZW", "+263");
        // Repeated keys with the same value, such as GE here and GP and SO elsewhere, store that
        // value again and leave the map unchanged.
        codeList.put("GE", "+995");
        codeList.put("TW", "+886");
        // These overwrite the earlier entries, so AZ ends as "+374-97", and CY and MD likewise
        // keep the values on the next two lines.
        codeList.put("AZ", "+374-97");
        codeList.put("CY", "+90-392");
        codeList.put("MD", "+373-533");
        codeList.put("SO", "+252");
        codeList.put("GE", "+995");
        codeList.put("CX", "+61");
        codeList.put("CC", "+61");
        codeList.put("NF", "+672");
        codeList.put("NC", "+687");
        codeList.put("PF", "+689");
        codeList.put("YT", "+262");
        codeList.put("GP", "+590");
        codeList.put("GP", "+590");
        codeList.put("PM", "+508");
        codeList.put("WF", "+681");
        codeList.put("CK", "+682");
        codeList.put("NU", "+683");
        codeList.put("TK", "+690");
        codeList.put("GG", "+44");
        codeList.put("IM", "+44");
        codeList.put("JE", "+44");
        codeList.put("AI", "+1-264");
        codeList.put("BM", "+1-441");
        codeList.put("IO", "+246");
        codeList.put("", "+357");
        codeList.put("VG", "+1-284");
        codeList.put("KY", "+1-345");
        codeList.put("FK", "+500");
        codeList.put("GI", "+350");
        codeList.put("MS", "+1-664");
        codeList.put("SH", "+290");
        codeList.put("TC", "+1-649");
        codeList.put("MP", "+1-670");
        codeList.put("PR", "+1-787and1-939");
        codeList.put("AS", "+1-684");
        codeList.put("GU", "+1-671");
        codeList.put("VI", "+1-340");
        codeList.put("HK", "+852");
        codeList.put("MO", "+853");
        codeList.put("FO", "+298");
        codeList.put("GL", "+299");
        codeList.put("GF", "+594");
        codeList.put("GP", "+590");
        codeList.put("MQ", "+596");
        codeList.put("RE", "+262");
        codeList.put("AX", "+358-18");
        codeList.put("AW", "+297");
        codeList.put("AN", "+599");
        codeList.put("SJ", "+47");
        codeList.put("AC", "+247");
        codeList.put("TA", "+290");
        codeList.put("CS", "+381");
        codeList.put("PS", "+970");
        codeList.put("EH", "+212");

        return codeList;
    }


    /**
     * Returns the default locale's country code, which can be used as a key of getAllCountryList
     * when it is a two-letter region code.
     */
    public String getMyLocationCountry(){
        return Locale.getDefault().getCountry();
    }

    /**
     * Collects the display name of every available locale's language into a HashSet, so locales
     * sharing a language, such as several English regions, add one name. The set is then copied
     * into a list and sorted; the names are in the default locale's language.
     */
    public ArrayList<String> getAllLanguage(){

        HashSet<String> languageCollection = new HashSet<String>();
        Locale[] locales = Locale.getAvailableLocales();
        for(Locale locale: locales){
            languageCollection.add(locale.getDisplayLanguage());
        }
        ArrayList<String> languages = new ArrayList<String>(languageCollection);
        // HashSet keeps no order, so sorting is what gives the result the same order on every
        // call.
        Collections.sort(languages);
        return languages;

    }

    /**
     * Builds twenty values, each nextInt(20) in 0..19 plus nextDouble in [0, 1), so every value
     * lies in [0, 20); for example, 7 and 0.25 give 7.25.
     */
    public ArrayList<Double> getPaymentHistory(Provider provider){
        ArrayList<Double> result = new ArrayList<Double>();
        // Seeding from the clock, as the helpers below also do, means calls within the same
        // millisecond produce the same sequence.
        Random r = new Random(System.currentTimeMillis());
        for(int i = 0; i < 20; i++){
            result.add(r.nextDouble()+r.nextInt(20));
        }
        return result;
    }

    /**
     * Produces four decimal digits: 48 is the character code of '0', so 48 plus 0..9 gives
     * '0'..'9', and leading zeros are kept, as in "0427".
     */
    private String generateRandomId(){
        char[] result = new char[4];
        Random r = new Random();
        r.setSeed(System.currentTimeMillis());
        for(int i = 0; i < 4; i++){
            result[i] = (char)(48+r.nextInt(10));
        }
        return new String(result);
    }


    /**
     * nextInt(size) yields an index from 0 to size minus one, so each of the seven situations is
     * equally likely.
     */
    private String generateRandomSituation(){
        WeyiContentLayout layout = new WeyiContentLayout();
        Random r = new Random(System.currentTimeMillis());
        ArrayList<String> situationList = layout.getSituationList();
        return situationList.get(r.nextInt(situationList.size()));
    }

    /**
     * Overwrites the provider's name with one taken from NameGenerator.
     */
    private void generateRandomName(Provider provider){
        NameGenerator nameGenerator=new NameGenerator();
        provider.setM_name(nameGenerator.getName());
    }

    /**
     * nextInt(3) only returns 0, 1 or 2, all handled by the cases; the return after the switch is
     * still needed because the compiler does not treat the switch as covering every path.
     */
    private ServiceType generateRandomType(){
        Random r = new Random(System.currentTimeMillis());
        switch(r.nextInt(3)){
            case 0:
                return ServiceType.InterviewCandidate;
            case 1:
                return ServiceType.InterviewCall;
            case 2:
                return ServiceType.InterpreterNeeded;
        }
        return ServiceType.InterviewCandidate;
    }

    /**
     * Rebuilds the full language list from all available locales on each call before choosing one
     * entry at random.
     */
    private String generateRandomLanguage(){
        WeyiContentLayout contentLayout = new WeyiContentLayout();
        ArrayList<String> result = contentLayout.getAllLanguage();
        Random r = new Random(System.currentTimeMillis());
        return result.get(r.nextInt(result.size()));
    }

    /**
     * nextDouble lies in [0, 1), so the price lies in [0, 10).
     */
    private double generateRandomPrice(){
        Random r = new Random(System.currentTimeMillis());
        return r.nextDouble()*10;
    }

    public String getHTMLFileForService(Service service) {
        return null;
    }
}
