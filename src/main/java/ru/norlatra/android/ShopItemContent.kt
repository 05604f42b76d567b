/*
 * Draws one product card in a column: image, name, a description cut to three lines, price, and an
 * add button. Tapping the image or the details button writes the product into the shared selected
 * state. The add button raises that product's count in the cart map, which is keyed by product id.
 * The caller holds both states.
 */
package ru.norlatra.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun ColumnScope.ShopItemContent(product: Product, selected: MutableState<Product?>, cart: MutableMap<Int, Int>) {
    // Only the first image is shown, and null is passed when the list is empty, fitted inside a
    // full-width 165 dp box.
    AsyncImage(product.images.firstOrNull(), product.name, Modifier.fillMaxWidth().height(165.dp).clickable { selected.value = product }, contentScale = ContentScale.Fit)
    Text(product.name, fontWeight = FontWeight.Bold, fontSize = 22.sp)
    Text(product.description, color = muted, fontSize = 13.sp, maxLines = 3)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the price all the leftover width, which pushes the button to the row's
        // end.
        Text(product.price, Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 23.sp)
        // Adds one more unit of the product to the cart
        Button({ cart[product.id] = (cart[product.id] ?: 0) + 1 }, shape = RoundedCornerShape(14.dp)) {
            ShopItemButtonContent(cart, product)
        }
    }
    TextButton({ selected.value = product }) { Text("Подробнее") }
}

/** The add button's label, with the quantity once the product is in the cart. */
@Composable
fun ShopItemButtonContent(cart: MutableMap<Int, Int>, product: Product) {
    // A missing count and a zero count both give the plain label, while a count of 2 reads "В
    // корзине: 2".
    Text(cart[product.id]?.takeIf { it > 0 }?.let { "В корзине: $it" } ?: "В корзину")
}
