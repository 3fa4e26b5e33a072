package com.draratia.android.rent.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draratia.android.rent.data.DetailData;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The read (1), called (2) and favourite (4) bits of the stored houses, which the Mine tab's lists select by. */
@RunWith(RobolectricTestRunner.class)
public class DetailDBManagerTest {

    /**
     * Built anew for each test by freshStore, so no test sees another's manager.
     */
    private DetailDBManager db;

    @Before
    public void freshStore() {
        DetailDBManager.getInstance().closeDatabase();      // one left by an earlier test in this JVM
        // With mgr cleared, getInstance builds a new manager instead of handing back the one just
        // closed.
        ReflectionHelpers.setStaticField(DetailDBManager.class, "mgr", null);
        db = DetailDBManager.getInstance();
    }

    @Test
    public void favouriteAndCallSetTheirBitsWhichANewDownloadKeeps() {
        db.insertDetailData(house(11, "北京"));
        db.insertDetailData(house(12, "北京"));
        // The return is the house's new bit set: from 0, favouriting gives 4.
        assertEquals(4, db.changeFavouriteStatusByOriginId(11));
        long before = System.currentTimeMillis();
        db.addCalledStatusByOriginId(11);
        db.addCalledStatusByOriginId(11);
        db.closeDatabase();                      // callers close after each change; the next call reopens

        // This download has a null city; the city stored earlier (北京) survives it.
        db.insertDetailData(house(11, null));    // the same house downloaded again
        DetailData stored = db.getDetailDataByOriginId(11);
        // Two calls set bit 2 once but count twice, so the bits are 4 | 2 = 6 and mCalledTimes is
        // 2.
        assertEquals(4 | 2, stored.mDataType);
        assertEquals(2, stored.mCalledTimes);
        assertTrue(stored.mLastCalledTime >= before);
        assertEquals("北京", stored.mCity);
        assertEquals(1, db.getSpecifiedDetailData(2).size());
        assertEquals(1, db.getSpecifiedDetailData(4).size());
        assertEquals(0, db.getSpecifiedDetailData(1).size());

        // 6 with bit 4 flipped off leaves 2.
        assertEquals(2, db.changeFavouriteStatusByOriginId(11));   // unfavourite keeps the call
        assertEquals(0, db.getSpecifiedDetailData(4).size());
        // An unknown origin id changes nothing and returns 0.
        assertEquals(0, db.changeFavouriteStatusByOriginId(99));   // no such house
        // House 12 was never favourited or called, so its bits stay 0.
        assertEquals(0, db.getDetailDataByOriginId(12).mDataType);
    }

    /** A full list of read houses (at most 30), once cleared, takes new ones again. */
    @Test
    public void readHousesClearedTakeNewOnes() {
        ReadHouseDBManager read = readHouses();
        // Fills the list to exactly its capacity before the clear.
        for (long id = 1; id <= ReadHouseDBManager.DATEBASE_MAX_CAPACITY; id++) {
            read.insert(id);
        }
        read.clear();
        read.insert(31);
        assertEquals(Arrays.asList(31L), read.getAll());
    }

    /** Closed and opened again, the read houses are written and read as before. */
    @Test
    public void readHousesReopenAfterClose() {
        ReadHouseDBManager read = readHouses();
        read.insert(7);
        read.close(RuntimeEnvironment.getApplication());
        read.init(RuntimeEnvironment.getApplication());
        read.insert(8);
        // Newest first: 8, then 7 from before the close.
        assertEquals(Arrays.asList(8L, 7L), read.getAll());
    }

    private static ReadHouseDBManager readHouses() {
        // A fresh manager, so these tests share no state with others in the JVM.
        ReflectionHelpers.setStaticField(ReadHouseDBManager.class, "mgr", null);
        ReadHouseDBManager read = ReadHouseDBManager.getInstance();
        read.init(RuntimeEnvironment.getApplication());
        return read;
    }

    static DetailData house(long id, String city) {
        DetailData d = new DetailData();
        d.mId = id;
        d.mTitle = "房源" + id;
        d.mCity = city;
        d.mImages = new String[0];
        return d;
    }
}
