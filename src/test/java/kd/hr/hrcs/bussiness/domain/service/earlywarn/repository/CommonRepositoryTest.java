/*
 * Reads a staff record by primary key, changes its department and saves it through
 * CommonRepository. It then checks the change through a list query, a single-field read and
 * existence checks. The later assertions depend on the save made earlier in the same test.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.TestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class CommonRepositoryTest {

    @BeforeAll
    static void data() throws Exception {
        TestData.load("src/test/resources/h9/config-services.sql");
    }

    @Test
    void anEntityIsReadChangedAndSavedByItsName() {
        // A null field list still loads the org reference, whose name can be read.
        DynamicObject ann = CommonRepository.queryDynamicObjectByPk("h9_staff", null, 9951L);
        assertEquals("H9 unit", ann.getDynamicObject("org").getString("name"));
        ann.set("dept", "Finance");
        CommonRepository.saveDynamicObject("h9_staff", ann);

        DynamicObject[] finance = CommonRepository.queryDynamicObjects("h9_staff", "id,name", "number desc", new QFilter("dept", "=", "Finance"));
        assertEquals(2, finance.length);
        // Ordering by number descending puts Bo ahead of the other Finance row.
        assertEquals("Bo", finance[0].getString("name"));
        assertEquals("Finance", CommonRepository.queryDynamicObjectByPk("h9_staff", "dept", 9951L).getString("dept"));
        assertTrue(CommonRepository.exist("h9_staff", new QFilter("name", "=", "Ann"), new QFilter("org", "=", 9960L)));
        // exist is false when no row matches dept Sales.
        assertFalse(CommonRepository.exist("h9_staff", new QFilter("dept", "=", "Sales")));
    }
}
