package report;

import androidx.lifecycle.ViewModel;

import com.melvovio.app.utils.JsonRecord;

/**
 * The post or comment the user is reporting, kept while the report dialog is open.
 */
public class ReportViewModel extends ViewModel {

    private JsonRecord reportedItem;

    public void setReportedItem(JsonRecord item) {
        reportedItem = item;
    }

    public JsonRecord getReportedItem() {
        return reportedItem;
    }
}
