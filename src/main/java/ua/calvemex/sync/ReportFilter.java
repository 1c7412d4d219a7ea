/*
 * Keeps the filter state of one directory, document list, report or map screen and turns it into
 * SQL. A query carries its filter spec inside a comment block that starts with WHERE or JOIN_WHERE
 * and lists fields separated by commas. parseConditions reads that block, addConditionsFrom
 * registers a condition for each recognised field, and appendConditions replaces each block with
 * real predicates built from the current values. Values come in through setValue, setCondition and
 * setConditionByName. The whole state is stored as JSON in the `filters` table under getKey(),
 * through load and save.
 */
package ua.calvemex.sync;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import app.base.JsonUtils;
import textutil.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.calvemex.sync.AppUtils.DayBoundary;
import ua.calvemex.sync.MyApplication.ClientStatus;
import ua.calvemex.sync.MyApplication.DateRange;

@SuppressLint({"DefaultLocale", "NewApi"})
public class ReportFilter {

	// Kind of screen the filter belongs to; it is the first part of getKey(), and GOOGLEMAP
	// switches on the dateMap and GPS handling in load, save and isFiltered.
	enum FilterSource {
		DIRECTORY,
		DOCUMENTS,
		REPORT,
		GOOGLEMAP
	}

	// Each constant ties a chooser's view id, the tag used to find its view, and the string
	// resource for its title.
	enum ChooserType {
	    COMPANY(R.id.btnChooseCompany, "choose_company", R.string.Company),
	    STORE(R.id.btnChooseStore, "choose_store", R.string.Store),
	    SТОRЕ_RECEIVING(R.id.btnChooseStoreReceiving, "choose_store_receiving", R.string.StoreReceiving),
	    PARTNER(R.id.btnChoosePartner, "choose_partner", R.string.PartnerOrGroup),
	    AGREEMENT(R.id.btnChooseAgreement, "choose_agreement", R.string.Agreement),
	    CLIENT(R.id.btnChooseClient, "choose_client", R.string.ClientOrGroup),
	    CONTRACT(R.id.btnChooseContract, "choose_contract", R.string.Contract),
	    DOCUMENT(R.id.btnChooseDocument, "choose_document", R.string.Document),
	    PRODUCT(R.id.btnChooseProduct, "choose_product", R.string.ProductOrGroup),
	    PRICE_TYPE(R.id.spChoosePriceType, "choose_pricetype", R.string.PriceType),
	    AGENT(R.id.spChooseAgent, "choose_agent", R.string.Agent),
	    DATE_BEGIN(R.id.btnChooseDateBegin, "choose_datebegin", R.string.DateBegin),
	    DATE_END(R.id.btnChooseDateEnd, "choose_dateend", R.string.DateEnd),
	    DATE(R.id.btnChooseDate, "choose_date", R.string.Date);
		
		public int buttonId;
		public String tag;
		public int titleId;
		
        ChooserType(int buttonId, String tag, int titleId) {
			this.buttonId = buttonId;
			this.tag = tag;
			this.titleId = titleId;
		}
		
		/**
		 * Goes up three parents from the given view and returns the first direct child of that
		 * ancestor whose tag equals the tag argument. It returns null when the view is null, when
		 * the ancestor is not a ViewGroup, or when no child matches. Exceptions are logged and
		 * also give null.
		 */
		public View findViewByTag(View view, String tag){
			if (view == null) return null;
			
			// The search starts from the great-grandparent, so the layout must nest the clicked
			// view three levels below the container that holds the tagged views.
			ViewParent parent = view.getParent().getParent().getParent();
			if (parent == null || !(parent instanceof ViewGroup)) return null;
			
			try {
				ViewGroup group = (ViewGroup)parent;
				for (int i = 0; i < group.getChildCount(); i++){
					if (group.getChildAt(i).getTag() != null && group.getChildAt(i).getTag().equals(tag)){
						return group.getChildAt(i);
					}
				}
			} catch (Exception e) {
				AppUtils.logError(e.toString(), "8c18be23-d2c5-42b5-8cc4-9df5fb56a286");
			}
			return null;
		}
	}

	enum ValueType {
		STRING,
		INTEGER,
		DOUBLE,
		BOOLEAN,
		FILTER_DATE,
		ITEM,
		DOCUMENT
	}
	
	// Wraps a Calendar used as one end of a date range. Year 1, January 1 is the "unset" state,
	// and any year before 2000 counts as unset.
	static class DateBound {

		public Calendar getBeginOfDay() {
		    return AppUtils.calculatePeriodBoundary(calendar, DateRange.BeginOfDay);
		}

		public Calendar getEndOfDay() {
		    return AppUtils.calculatePeriodBoundary(calendar, DateRange.EndOfDay);
		}

		/**
		 * Gives an empty string for an unset bound, so callers can tell "no date" from a real date
		 * without checking isUnset first.
		 */
		public String toDbString(boolean quotes) {
			if (isUnset()) return "";
			return AppUtils.convertDateFormat(AppUtils.formatCalendar(calendar), quotes);
		}

        /**
         * With Undefined the stored moment is formatted as it is; any other range first moves it
         * to that boundary, e.g. BeginOfDay turns an afternoon time into midnight of the same day.
         */
        public String formatDateTime(DateRange value) {
	        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        if (value != DateRange.Undefined) {
	        	return dateFormat.format(AppUtils.calculatePeriodBoundary(calendar, value).getTime());
	        }
	        else {
	        	return dateFormat.format(calendar.getTime());
	        }
        }

		public String getDbDate() {
			return AppUtils.formatCalendar(calendar);
		}

		private Calendar calendar;
		DateBound() {
			calendar = Calendar.getInstance();
			reset();
		}

		/**
		 * Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH, so this sets year 1,
		 * January 1, which isUnset reports as unset.
		 */
		void reset() {
			calendar.clear();
			calendar.set(1, 1);
			calendar.set(2, 0); // месяцы в Java начинаются с 0
			calendar.set(5, 1);
		}
		
		boolean isUnset() {
			return calendar.get(1) < 2000;
		}
		
		/**
		 * The bound holds the boundary calendar that AppUtils computes, not the passed value
		 * itself.
		 */
		DateBound(Calendar value, DateRange period) {
		    calendar = AppUtils.calculatePeriodBoundary(value, period);
		}

		DateBound(long timestamp, DayBoundary type) {
			calendar = AppUtils.calendarFor(timestamp, type);
		}

		/**
		 * Stores a clone, so later changes to the caller's calendar do not move this bound.
		 */
		void setCalendar(Calendar value) {
			calendar = (Calendar) value.clone();
		}

		/**
		 * Returns the live calendar, not a copy; changing it changes the bound. Use
		 * getCalendarCopy when the result will be changed.
		 */
		static Calendar getCalendar(DateBound value) {
			return value.calendar;
		}

		Calendar getCalendarCopy() {
			return (Calendar) calendar.clone();
		}

		/**
		 * True when the bound falls on the given day, written as "yyyy-MM-dd".
		 */
		boolean equals(String day) {
			return getDbDate().startsWith(day);
		}
	}
	
	// The fields below hold the state that load and save persist. The boolean flags count in
	// isFiltered only when a condition of the matching type is registered.
	public FilterSource source;
	// At most one entry per type, because addCondition, setValue, setCondition and
	// setConditionByName each reuse an existing entry before adding a new one.
	ArrayList<FilterValue> conditions = new ArrayList<>();
	boolean existingProductsOnly, wholeWords;
    DirectoryState.DirectoryType directoryType;
    Document.DocumentType documentType;
    Report.ReportType reportType;
    int reportId;
    boolean currentDeviceDocumentsOnly, documentsWithDebtOnly;
    boolean onlyGpsCoordinates;
    // Start unset (year 1) until setDatePeriod, load or a chooser fills them.
    DateBound dateBegin = new DateBound(), dateEnd = new DateBound();
    boolean showRest;
    // Single day used only when source is GOOGLEMAP.
    DateBound dateMap = new DateBound();
    static boolean initialized;

    // Does nothing if a condition of this type is already registered, so repeated calls keep one
    // entry.
    public void addCondition(FilterValue.FilterType name) {
    	
    	if (hasCondition(name)) return;
		conditions.add(new FilterValue(name));
	}
    
    // Linear search that returns the first condition of the given type, or null if there is none.
    public FilterValue findCondition(FilterValue.FilterType name) {
		
    	for (FilterValue condition : conditions) {
		    if (condition.type == name) return condition;
		}
    	return null;
	}
    
	// Builds the storage key from the source plus the first type that is not UNDEFINED, checking
	// directory, then document, then report. A universal report also appends its id, e.g.
	// "REPORT.UNIVERSAL.12". The typed constructors set all three type fields, which this method
	// reads.
	public String getKey() {
		
		String result = source.toString();
		if (directoryType != DirectoryState.DirectoryType.UNDEFINED)
			result += "." + directoryType.name();
		else if (documentType != Document.DocumentType.UNDEFINED)
			result += "." + documentType.name();
		else if (reportType != Report.ReportType.UNDEFINED)
			result += "." + reportType.name() + (reportType == Report.ReportType.UNIVERSAL ? "." + reportId : "");
		
		return result;
	}

	/** Вернуть текст между скобками /* и *&#47;, при retainComments — вместе со скобками */
	private static String stripComments(String value, boolean retainComments){
        String text = TextUtils.between(value, "/*", "*/");
        if (text == null) text = "";
        if (!text.isEmpty() && retainComments) text = "/*" + text + "*/";
        return text;
    }
	
    // Parses the first comment block of the query into FilterValue entries, without registering
    // them. The block must start with WHERE or JOIN_WHERE, otherwise the list is empty. For
    // example "WHERE d.client_id AS client default 0 in_array" gives field "d.client_id", name
    // "client", default "0" and mode ALL.
    public ArrayList<FilterValue> parseConditions(String query) {

        ArrayList<FilterValue> filterList = new ArrayList<>();

        String text = stripComments(query, false).trim();
        StringTokenizer token = new StringTokenizer(text);
        String stringStartWithWhere = token.hasMoreTokens() ? token.nextToken() : "";
       
		if (stringStartWithWhere.equals("WHERE") || stringStartWithWhere.equals("JOIN_WHERE")) {
		    // The rest after the keyword is split on commas. Each part has runs of whitespace
		    // collapsed so that splitting on single spaces yields clean tokens.
		    String conditions = text.substring(stringStartWithWhere.length());
			String[] strings = conditions.split("\\,");
			for (String next : strings) {
				String condition = next.trim().replaceAll("\\s{2,}", " ");

                FilterValue.ItemsMode mode = FilterValue.ItemsMode.UNDEFINED;
                ArrayList<String> fields = new ArrayList<>(Arrays.asList(condition.split(" ")));

                String currentField = "";
                String valueString = "-";
                String defaultValueString = "";
				
                for (int i = 0; i < fields.size(); i++) {
                    if (i == 0) {
                        currentField = fields.get(i);
                        // "field AS name" uses the word after AS to pick the filter type. Skipping
                        // two tokens keeps AS and the name from being read as options.
                        if (fields.size() > 2 && fields.get(1).equalsIgnoreCase("AS")) {
                            defaultValueString = fields.get(2);
                            i += 2;
                        } else {
							// Without AS the name is the part after the last dot, e.g.
							// "docs.partner" gives "partner".
							defaultValueString = currentField.substring(currentField.lastIndexOf('.') + 1);
						}
                    } else {
                        // "default X" takes X as the default value and skips it, so X is never
                        // tested as an in_array option. A trailing "default" with no following
                        // word is ignored.
                        if (fields.get(i).equalsIgnoreCase("default") && (fields.size() > i + 1)) {
                            valueString = fields.get(i + 1);
                            i++;
                            continue;
                        }
                        if (fields.get(i).equalsIgnoreCase("in_array")) {
                            mode = FilterValue.ItemsMode.ALL;
                        }  else if (fields.get(i).equalsIgnoreCase("in_array_folders")) {
                            mode = FilterValue.ItemsMode.FOLDERS_ONLY;
                        } else if (fields.get(i).equalsIgnoreCase("in_array_elements")) {
                            mode = FilterValue.ItemsMode.ELEMENTS_ONLY;
                        }
                    }
                }

                // A few names map to types whose constant names differ. Any other name must equal
                // a FilterType constant name, ignoring case. Names that match nothing are dropped.
                FilterValue.FilterType id = null;
                if (defaultValueString.equalsIgnoreCase("date")) {
                    id = FilterValue.FilterType.DATE;
                } else if (defaultValueString.equalsIgnoreCase("CurrentDeviceDocumentsOnly")) {
                    id = FilterValue.FilterType.CURRENT_DEVICE_DOCUMENTS_ONLY;
				} else if (defaultValueString.equalsIgnoreCase("DocumentsWithDebtOnly")) {
                    id = FilterValue.FilterType.DOCUMENTS_WITH_DEBT_ONLY;
				} else if (defaultValueString.equalsIgnoreCase("ExistingProductsOnly")) {
                    id = FilterValue.FilterType.EXISTING_PRODUCTS_ONLY;
                } else {
					for (FilterValue.FilterType each : FilterValue.FilterType.values()) {
                        if (defaultValueString.equalsIgnoreCase(each.name())) {
							id = each;
                            break;
                        }
                    }
				}

                // PARTNER and CLIENT fields are kept only when partners or clients are enabled in
                // the settings.
                if (id != null &&
                        (id != FilterValue.FilterType.PARTNER || AppSettings.usePartners) && (id != FilterValue.FilterType.CLIENT || AppSettings.useClients)) {
					// One date field becomes two entries on the same column, tied to dateBegin and
					// dateEnd, which later give a >= and a <= predicate.
					if (id == FilterValue.FilterType.DATE) {
                        String name;
						filterList.add(new FilterValue(name = currentField, FilterValue.FilterType.DATE_BEGIN, dateBegin, valueString, mode));
                        filterList.add(new FilterValue(name, FilterValue.FilterType.DATE_END, dateEnd, valueString, mode));
                    } else if (id == FilterValue.FilterType.CURRENT_DEVICE_DOCUMENTS_ONLY) {
                        // The column is named after the status field, e.g.
                        // "d.CurrentDeviceDocumentsOnly" becomes "d.status"; the debt branch below
                        // likewise turns the name into "debt".
                        String name = currentField.replace("CurrentDeviceDocumentsOnly", "status");
                        filterList.add(new FilterValue(name, id, currentDeviceDocumentsOnly, valueString, mode));
					} else if (id == FilterValue.FilterType.DOCUMENTS_WITH_DEBT_ONLY) {
                        String name = currentField.replace("DocumentsWithDebtOnly", "debt");
                        filterList.add(new FilterValue(name, id, documentsWithDebtOnly, valueString, mode));
					} else if (id == FilterValue.FilterType.EXISTING_PRODUCTS_ONLY) {
                        String name = currentField;
                        filterList.add(new FilterValue(name, id, existingProductsOnly, valueString, mode));
                    } else {
                        filterList.add(new FilterValue(currentField, id, getValue(id), valueString, mode));
                    }
                }
			}
		}

		return filterList;
	}
	
    // Rewrites the statement one comment block at a time until stripComments finds none left. Each
    // block is replaced by the clause built from the filled conditions, so each pass has to
    // consume the block it handled for the loop to end. A block that yields no predicates is
    // replaced by an empty string.
    public String appendConditions(String statement) {
    	
    	while(true) {
    	  String query = stripComments(statement, true).trim();
	      if (query.isEmpty()) return statement;
	      
	      String text;
	      boolean joinWhere = query.indexOf("JOIN_WHERE") >= 0;
      	  ArrayList<String> strings = new ArrayList<>();
          // A plain WHERE block in a statement that uses reports_data is always limited to the
          // current report. Because of this, the clause is emitted even when no filter value is
          // set.
          if (!joinWhere && statement.indexOf("reports_data") >= 0) strings.add("reports_data.report_id=" + reportId);

          // parseConditions reads the first block of the same statement, so these conditions
          // belong to the block held in query.
          for (FilterValue filterValue : parseConditions(statement)) {
              // Conditions without a usable value add nothing. For example, a cleared chooser
              // leaves the column unrestricted.
              if (!filterValue.isFilled()) continue;

              FilterValue.FilterType id = filterValue.type;
              String name = filterValue.text;
              Object value = filterValue.value;

              if (value instanceof DateBound) {
                  if (id == FilterValue.FilterType.DATE_BEGIN) {
                      // Both bounds are widened to whole days: the begin bound becomes midnight
                      // and the end bound becomes the last moment of its day, so the end date is
                      // included.
                      strings.add(name + " >= '" + filterValue.getDateFilter().formatDateTime(DateRange.BeginOfDay) + "'");
                  } else if (id == FilterValue.FilterType.DATE_END) {
                      strings.add(name + " <= '" + filterValue.getDateFilter().formatDateTime(DateRange.EndOfDay) + "'");
                  }
              } else if (value instanceof Document) {
                  strings.add(name + " = '" + ((Document) filterValue.value).getUuid() + "'");
              } else if (value instanceof DocumentRecord) {
				  DocumentRecord record = (DocumentRecord) value;
                  if (!record.folder) {
                      strings.add(name + " = '" + ((DocumentRecord) filterValue.value).getUuid() + "'");
                  } else if (filterValue.mode != FilterValue.ItemsMode.UNDEFINED) {
                      strings.add(name + " IN (" + record.getFormatted(filterValue.mode) + ")");
                  } else {
                      // A folder without a mode filters by the parent column of the record's own
                      // type, not by the named field, so the items directly inside the folder
                      // match.
                      strings.add(record.type.getKey() + ".parent IN (" + record.getFormatted(FilterValue.ItemsMode.FOLDERS_ONLY) + ")");
                  }
              } else if (value instanceof Boolean) {
                  // Flags add a predicate only when true, so false means "no restriction" rather
                  // than a negated test.
                  if (id == FilterValue.FilterType.CURRENT_DEVICE_DOCUMENTS_ONLY && (Boolean) value) {
                      strings.add(name + " <> " + AppUtils.exportStatusToInt(ClientStatus.CreatedInCenter));
                  } else if (id == FilterValue.FilterType.DOCUMENTS_WITH_DEBT_ONLY && (Boolean) filterValue.value) {
                      strings.add(name + " > 0");
                  } else if (id == FilterValue.FilterType.EXISTING_PRODUCTS_ONLY && (Boolean) filterValue.value) {
                      strings.add(name + " > 0");
                  }
              }
          }
          text = "";
          for (String name : strings) text += (text.isEmpty() ? "" : " AND ") + name;
          if (!text.isEmpty())
              text = (joinWhere || isOutermostWhere(statement.substring(0, statement.indexOf("/*"))) ? " AND " : " WHERE ") + text;
          statement = TextUtils.replaceBetween(statement, query, text);
       }
    }

    // Returns the stored value if there is one. If not, it returns an empty DocumentRecord for
    // types tied to a directory, an empty Document for DOCUMENT, and "" for anything else, so
    // callers get a value of the expected kind instead of null.
    public Object getValue(FilterValue.FilterType name) {

		FilterValue filterValue = findCondition(name);
		if (filterValue != null && filterValue.value != null)
		    return filterValue.value;
		else if (name.libraryType != null && name.libraryType != DirectoryState.DirectoryType.UNDEFINED)
			return new DocumentRecord();
		else if (name == FilterValue.FilterType.DOCUMENT)
			return new Document();
		
		return "";
	}

	// Gives the uuid for a record value and the text for a string value. Missing values and values
	// of any other class, such as Document or Boolean, give "".
	public String getStringValue(FilterValue.FilterType name){
		
		FilterValue filterValue = findCondition(name);
		if (filterValue == null || filterValue.value == null)
			return "";
		else if (filterValue.value instanceof DocumentRecord)
			return ((DocumentRecord)filterValue.value).getUuid();
		else if (filterValue.value instanceof String)
			return (String)filterValue.value;
		return "";
	}

	// True when the filter is at its defaults: nothing filters and the rest view is off. save
	// deletes the stored row in that case instead of writing one.
	public boolean isEffective() {
		return !isFiltered() && !showRest;
	}

	public boolean hasCondition(FilterValue.FilterType name){
		return findCondition(name) != null;
	}
	
	// Reports whether any text search field is set. Products check code, article, name and scan
	// code; clients and partners check code, name and telephone; every other directory gives
	// false.
	public boolean hasSearchText(){
		if (directoryType == DirectoryState.DirectoryType.PRODUCTS){
			return FilterValue.isTruthy(getValue(FilterValue.FilterType.CODE)) 
					|| FilterValue.isTruthy(getValue(FilterValue.FilterType.ARTICLE)) 
					|| FilterValue.isTruthy(getValue(FilterValue.FilterType.NAME))
					|| FilterValue.isTruthy(getValue(FilterValue.FilterType.SCANCODE));
		}
        if (directoryType == DirectoryState.DirectoryType.CLIENTS || directoryType == DirectoryState.DirectoryType.PARTNERS){
			return FilterValue.isTruthy(getValue(FilterValue.FilterType.CODE))
					|| FilterValue.isTruthy(getValue(FilterValue.FilterType.NAME))
					|| FilterValue.isTruthy(getValue(FilterValue.FilterType.TELEPHONE));
        }
		return false;
	}
	
	// The date part of the check needs a registered DATE condition. A map filter counts as
	// filtered when its day differs from today's, matched by prefix. Other sources count as
	// filtered when either bound is set. When DATE is registered the method returns there, so the
	// GPS flag is checked only without it.
	public boolean isFiltered(){
		
		// A cleared chooser holds an empty record, which is truthy but not filled.
		for (FilterValue condition : conditions) {
			if (FilterValue.isTruthy(condition.value) && condition.isFilled()) return true;
		}
		
		if (hasCondition(FilterValue.FilterType.EXISTING_PRODUCTS_ONLY) && existingProductsOnly)
		    return true;

        if (hasCondition(FilterValue.FilterType.CURRENT_DEVICE_DOCUMENTS_ONLY) && currentDeviceDocumentsOnly)
            return true;

		if (hasCondition(FilterValue.FilterType.DOCUMENTS_WITH_DEBT_ONLY) && documentsWithDebtOnly)
			return true;

		if (hasCondition(FilterValue.FilterType.DATE)) {
			if (source == FilterSource.GOOGLEMAP && !dateMap.equals(AppUtils.nowSqlFormatted(true)))
			    return true;
		    else
			    return source != FilterSource.GOOGLEMAP && (!dateBegin.isUnset() || !dateEnd.isUnset());
		} else {
			if (hasCondition(FilterValue.FilterType.ONLY_GPS_COORDINATES) && onlyGpsCoordinates)
			    return true;
		}
		
		return false;
	}

	public boolean hasDateRange() {
		return !dateBegin.isUnset() || !dateEnd.isUnset();
	}
	
	// Tells whether the last WHERE in the text still governs the end of the query. It returns
	// false when there is no WHERE, or when a SELECT, JOIN, FROM, GROUP or similar keyword appears
	// after it, as in "... (SELECT b FROM t WHERE x) GROUP BY c", where a new WHERE is needed.
	public boolean isOutermostWhere(String query){

		int index = AppUtils.findLastWordIndex(query, "WHERE");
		if (index == -1)
			return false;
		
		ArrayList<String> strings = new ArrayList<>();
		strings.add("SELECT"); strings.add("INSERT");
		strings.add("JOIN"); strings.add("UNION");
		strings.add("FROM"); strings.add("GROUP");
		strings.add("ORDER"); strings.add("HAVING");
		
		for (String next : strings) {
		    if (AppUtils.findLastWordIndex(query, next) > index)
                return false;
		}
		return true;
	}
	
	// Restores the state stored under getKey(). Each boolean flag is true if either its type key
	// or a second fixed key is set. Dates are restored at the beginning of their day. Saved
	// conditions are replayed through setConditionByName.
	public void load() {

		String text = MyApplication.getAppState().getFilter(getKey());
		if (text.isEmpty()) return;

		try {
	        JSONObject json = new JSONObject(text);

            dateBegin = new DateBound(JsonUtils.getLongByPath(json, FilterValue.FilterType.DATE_BEGIN.key), DayBoundary.BeginOfDay);
			dateEnd = new DateBound(JsonUtils.getLongByPath(json, FilterValue.FilterType.DATE_END.key), DayBoundary.BeginOfDay);
			existingProductsOnly = JsonUtils.getBooleanByPath(json, FilterValue.FilterType.EXISTING_PRODUCTS_ONLY.key)
						|| JsonUtils.getBooleanByPath(json, "only_existing_products");
			currentDeviceDocumentsOnly = JsonUtils.getBooleanByPath(json, FilterValue.FilterType.CURRENT_DEVICE_DOCUMENTS_ONLY.key)
                        || JsonUtils.getBooleanByPath(json, "only_current_device_documents");
			documentsWithDebtOnly = JsonUtils.getBooleanByPath(json, FilterValue.FilterType.DOCUMENTS_WITH_DEBT_ONLY.key)
						|| JsonUtils.getBooleanByPath(json, "documents_with_debt_only");
			wholeWords = JsonUtils.getBooleanByPath(json, "whole_words");
			showRest = JsonUtils.getBooleanByPath(json, "show_rest");

			if (source == FilterSource.GOOGLEMAP) {
                dateMap = new DateBound(JsonUtils.getLongByPath(json, FilterValue.FilterType.DATE.key), DayBoundary.BeginOfDay);
                onlyGpsCoordinates = JsonUtils.getBooleanByPath(json, FilterValue.FilterType.ONLY_GPS_COORDINATES.key);							
			}

            if (json.has("conditions")) {
                JSONArray conditions = json.getJSONArray("conditions");
                for (int i = 0; i < conditions.length(); i++) {
                    JSONObject jsonPart = conditions.getJSONObject(i);
                    setConditionByName(jsonPart.getString("name"), jsonPart.getString("value"));
                }
            }

	    } catch (Exception e) {
	    	// A row that cannot be parsed is warned about, deleted and the cached filters
	    	// reloaded, so the same error does not repeat on the next load.
	    	AppUtils.showWarning("Filter reading error", false);
	    	String sql = "DELETE FROM `filters` WHERE filter = '" + getKey() + "'";
	    	Database.executeSql(sql);
            MyApplication.getAppState().loadFilters();
	    }
	}
	
	// Writes the state as JSON, or deletes the row when isEffective() shows nothing to keep. The
	// cached filter list is reloaded after either change.
	public void save() {

		if (isEffective()) {
	    	String sql = "DELETE FROM `filters` WHERE filter = '" + getKey() + "'";
	    	Database.executeSql(sql);
            MyApplication.getAppState().loadFilters();
	    	return;
        }

		try {
            JSONObject json = new JSONObject();
            // Unset bounds are left out of the JSON instead of being stored as year-1 timestamps.
            if (!dateBegin.isUnset()) {
                json.put(FilterValue.FilterType.DATE_BEGIN.key, DateBound.getCalendar(dateBegin).getTimeInMillis());
            }
            if (!dateEnd.isUnset()) {
                json.put(FilterValue.FilterType.DATE_END.key, DateBound.getCalendar(dateEnd).getTimeInMillis());
            }
            if (source == FilterSource.GOOGLEMAP) {
                json.put(FilterValue.FilterType.DATE.key, DateBound.getCalendar(dateMap).getTimeInMillis());
                json.put("view_mode_map", getValue(FilterValue.FilterType.VIEW_MODE_MAP));
            }

            LinkedHashMap<String, Boolean> boolProps = new LinkedHashMap<>();

            boolProps.put(FilterValue.FilterType.EXISTING_PRODUCTS_ONLY.key, existingProductsOnly);
            boolProps.put(FilterValue.FilterType.CURRENT_DEVICE_DOCUMENTS_ONLY.key, currentDeviceDocumentsOnly);
            boolProps.put(FilterValue.FilterType.DOCUMENTS_WITH_DEBT_ONLY.key, documentsWithDebtOnly);
            boolProps.put(FilterValue.FilterType.ONLY_GPS_COORDINATES.key, onlyGpsCoordinates);
            boolProps.put("show_rest", showRest);
            boolProps.put("whole_words", wholeWords);

            // Flags are written only when true, so a missing key means false.
            for (Map.Entry<String, Boolean> boolProp : boolProps.entrySet()) {
                if (!boolProp.getValue()) continue;
                json.put(boolProp.getKey(), true);
            }

            JSONArray jsonArray = new JSONArray();
            // Only conditions with a truthy value and non-empty text form are stored, each as its
            // type key and text.
            for (FilterValue condition : conditions) {
                if (!FilterValue.isTruthy(condition.value)) continue;

                String textValue = condition.asText();
                if (textValue.isEmpty()) continue;

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", condition.type.key);
                jsonObject.put("value", textValue);
                jsonArray.put(jsonObject);
            }
            if (jsonArray.length() > 0)
                json.put("conditions", jsonArray);

    		AbstractMap<String, Object> map = new LinkedHashMap<>();
    		map.put("filter", getKey());
    		map.put("params", json.toString());
            String sql = AppUtils.buildInsertSql("filters", map, true);
    		Database.executeSql(sql);
            MyApplication.getAppState().loadFilters();
		} catch (Exception e) {
	    	AppUtils.logError(e.toString(), "f9e23367-42de-4913-9cc1-90cb865f4711");
		}
	}

	// Registers a condition for every filter field in every comment block of every statement in
	// the query, without giving them values. Both date halves collapse into a single DATE
	// condition.
	public void addConditionsFrom(String query) {

	    for (String statement : Report.splitQueries(query)) {
	    	while(true) {
	    		String text = stripComments(statement, true).trim();
	    		if (text.isEmpty()) break;

                for (FilterValue filterValue : parseConditions(statement)) {
					FilterValue.FilterType id = filterValue.type;
					if (id == FilterValue.FilterType.DATE_BEGIN || id == FilterValue.FilterType.DATE_END)
                        id = FilterValue.FilterType.DATE;
					addCondition(id);
				}

                for (FilterValue filterValue : parseConditions(statement)) {
					FilterValue.FilterType id = filterValue.type;
					if (id == FilterValue.FilterType.DATE_BEGIN || id == FilterValue.FilterType.DATE_END) {
						id = FilterValue.FilterType.DATE;
						addCondition(id);
					} else {
						addCondition(id);
						addCondition(filterValue.type);
					}
				}

	    		// Removing the block just handled lets the next pass read the following block. The
	    		// loop stops when no block text is left.
	    		statement = statement.replace(text, "");
	    	}
		}		
	}

	public ReportFilter() {
	}
	
	// Each typed constructor sets the other two type fields to UNDEFINED, so getKey picks the
	// intended type.
	public ReportFilter(FilterSource source) {
		this.source = source;
		this.directoryType = DirectoryState.DirectoryType.UNDEFINED;
		this.documentType = Document.DocumentType.UNDEFINED;
		this.reportType = Report.ReportType.UNDEFINED;
	    conditions = new ArrayList<>();
	}
	
	public ReportFilter(DirectoryState.DirectoryType directoryType) {
		this.source = FilterSource.DIRECTORY;
		this.directoryType = directoryType;
		this.documentType = Document.DocumentType.UNDEFINED;
		this.reportType = Report.ReportType.UNDEFINED;
	    conditions = new ArrayList<>();
	}

	public ReportFilter(Document.DocumentType documentType) {
		this.source = FilterSource.DOCUMENTS;
		this.directoryType = DirectoryState.DirectoryType.UNDEFINED;
		this.documentType = documentType;
		this.reportType = Report.ReportType.UNDEFINED;
	    conditions = new ArrayList<>();
	}

	public ReportFilter(Report.ReportType reportType, int reportId) {
		this.source = FilterSource.REPORT;
		this.directoryType = DirectoryState.DirectoryType.UNDEFINED;
		this.documentType = Document.DocumentType.UNDEFINED;
		this.reportType = reportType;
		this.reportId = reportId;
	    conditions = new ArrayList<>();
	}

	// Sets a default range only when neither bound is set yet, so a range that was loaded or
	// chosen is kept. A null period does nothing, and Undefined clears both bounds.
	public void setDatePeriod(DateRange period) {
		if (hasDateRange()) return;
		if (period == null) return;
		
		if (period == DateRange.Undefined) {
			dateBegin.reset();
			dateEnd.reset();
		} else if (period == DateRange.CurrentDay) {
			dateBegin = new DateBound(Calendar.getInstance(), DateRange.BeginOfDay);
			dateEnd = new DateBound(Calendar.getInstance(), DateRange.EndOfDay);
		} else if (period == DateRange.CurrentWeek) {
			dateBegin = new DateBound(Calendar.getInstance(), DateRange.BeginOfWeek);
			dateEnd = new DateBound(Calendar.getInstance(), DateRange.EndOfWeek);
		} else if (period == DateRange.CurrentMonth) {
			dateBegin = new DateBound(Calendar.getInstance(), DateRange.BeginOfMonth);
			dateEnd = new DateBound(Calendar.getInstance(), DateRange.EndOfMonth);
		} else if (period == DateRange.Days7) {
			dateBegin = new DateBound(Calendar.getInstance(), DateRange.Days7);
			dateEnd = new DateBound(Calendar.getInstance(), DateRange.EndOfDay);
		} else if (period == DateRange.Days30) {
			dateBegin = new DateBound(Calendar.getInstance(), DateRange.Days30);
			dateEnd = new DateBound(Calendar.getInstance(), DateRange.EndOfDay);
		}
	}
	
	// Works out the condition type from the value's class: a record maps through its directory
	// type, and a Document maps to DOCUMENT. Other values are ignored. The matching condition is
	// created if needed and its value replaced.
	public void setValue(Object value){

		FilterValue.FilterType id = FilterValue.FilterType.UNDEFINED;
		if (value instanceof DocumentRecord) {
			id = FilterValue.FilterType.fromLibraryType(((DocumentRecord)value).type);
		} 
		else if (value instanceof Document) {
			id = FilterValue.FilterType.DOCUMENT;
		}
		
		if (id == FilterValue.FilterType.UNDEFINED) return;
		
		FilterValue filterValue = findCondition(id);
		if (filterValue == null) {
			filterValue = new FilterValue(id);
			conditions.add(filterValue);
		}
		filterValue.value = value;
	}
	
	// A blank value is stored as "". Otherwise DOCUMENT values become a Document and
	// directory-linked types become a DocumentRecord built from the id. Other types keep the
	// string as given.
	public void setCondition(FilterValue.FilterType name, String value){
		
		Object valueObject = value;
		if (value.trim().isEmpty()) {
			valueObject = value = "";
		}
		
		if (!value.isEmpty()) {
			if (name == FilterValue.FilterType.DOCUMENT) {
				valueObject = Document.create(value, null, false);
			} else if (name.libraryType != DirectoryState.DirectoryType.UNDEFINED) {
				valueObject = new DocumentRecord(value, name.libraryType);
			}
		}
		
		FilterValue filterValue = findCondition(name);
		if (filterValue == null) {
			filterValue = new FilterValue(name);
			conditions.add(filterValue);
		}
		filterValue.value = valueObject;
	}

	// Like setCondition, but the type is found by its storage key, which lets load replay saved
	// conditions. A key that matches no type is ignored. The value is not trimmed here, so only an
	// exactly empty string stays a plain string.
	public void setConditionByName(String key, String value){

		Object objectValue = value;
		FilterValue.FilterType id = FilterValue.FilterType.UNDEFINED;

		for (FilterValue.FilterType each : FilterValue.FilterType.values()) {
		    if (!each.key.equals(key)) continue;

			if (!value.isEmpty()) {
                if (each == FilterValue.FilterType.DOCUMENT) {
                    objectValue = Document.create(value, null, false);
                } else if (each.libraryType != DirectoryState.DirectoryType.UNDEFINED) {
                    objectValue = new DocumentRecord(value, each.libraryType);
                }
            }
			id = each;
			break;
		}

		if (id != FilterValue.FilterType.UNDEFINED) {
            FilterValue filterValue = findCondition(id);
            if (filterValue == null) {
                filterValue = new FilterValue(id);
                conditions.add(filterValue);
            }
            filterValue.value = objectValue;
        }
	}	
}
